// Runs against the product's DB before the JSON import.
db.plugins.updateOne({ _id: 'plugin-1.0' }, { $set: { installed: true } }, { upsert: true });
