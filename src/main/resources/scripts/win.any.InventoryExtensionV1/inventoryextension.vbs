' Prints the computer's name, domain and domain role as one [computer] node.
Option Explicit
Dim wmi, computer
Set wmi = GetObject("winmgmts:\\.\root\cimv2")
For Each computer In wmi.ExecQuery("Select Name, Domain, DomainRole from Win32_ComputerSystem")
	WScript.Echo "[computer]"
	WScript.Echo "Name=" & computer.Name
	WScript.Echo "Domain=" & computer.Domain
	WScript.Echo "DomainRole=" & computer.DomainRole
Next
