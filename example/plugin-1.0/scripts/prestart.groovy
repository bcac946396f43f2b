// Runs after the files are copied, before the server starts.
new File(targetDir, "snmp-service/lib/installed.txt").text = "${installedBy} ${hostname} ${port} ${ssl}\n"
println "prestart: done"
