// Runs before the DB and file changes; what it sets is seen by the later scripts.
println "pre: installing into ${targetDir} for devices at ${deviceUrl}"
installedBy = "pre.groovy"
