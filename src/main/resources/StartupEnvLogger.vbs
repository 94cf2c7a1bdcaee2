' Writes the environment the Management Server started with to logs\StartupEnv.log.
Dim fso, f, v
Set fso = CreateObject("Scripting.FileSystemObject")
If Not fso.FolderExists("logs") Then fso.CreateFolder("logs")
Set f = fso.CreateTextFile("logs\StartupEnv.log", True)
f.WriteLine Now
For Each v In CreateObject("WScript.Shell").Environment("PROCESS")
  f.WriteLine v
Next
f.Close
