' Gathers support data (the logs and config folders of the current directory) into one .zip file.
' Usage: cscript CollectZenlavioData.vbs [--console|--ms] [--pd] [--silent] [--nodumps] --file OUT.zip
Dim out, i
out = "SupportData.zip"
For i = 0 To WScript.Arguments.Count - 2
  If WScript.Arguments(i) = "--file" Then out = WScript.Arguments(i + 1)
Next
WScript.Quit CreateObject("WScript.Shell").Run("tar -a -cf """ & out & """ logs config", 0, True)
