<?xml version="1.0" encoding="UTF-8"?>
<helpset version="2.0">
<title>FactFinder Administrator Help</title>
<maps><homeID>CollectorInstallOverview</homeID><mapref location="AdminHelp.jhm"/></maps>
<view><name>TOC</name><label>Contents</label><type>javax.help.TOCView</type><data>AdminHelpTOC.xml</data></view>
</helpset>
