// The stand-in DB's starting state: the product's DB user of stubs/installation/config/server.properties.
db.createUser({ user: 'stingray', pwd: 'stingray', roles: [] });
db.installedServices.insertOne({ _id: 'activemq-1', name: 'activemq', ipAddress: '0.0.0.0' });
