' Sample Launch in Context script. FactFinder runs it with cscript and writes the chosen
' machine's or process's details to its standard input, one Name=Value per line.
Dim info
Do While Not WScript.StdIn.AtEndOfStream
  info = info & WScript.StdIn.ReadLine() & vbCrLf
Loop
MsgBox info, vbInformation, "FactFinder Launch in Context"
