[playlist]
NumberOfEntries=1
File1=stream
Title1=Mivorio Radio (sample stream)
Length1=-1
Version=2
