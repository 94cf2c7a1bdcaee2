<?xml version="1.0" encoding="UTF-8"?>
<helpset version="2.0">
<title>FactFinder Help</title>
<maps><homeID>AppCenter</homeID><mapref location="UserHelp.jhm"/></maps>
<view><name>TOC</name><label>Contents</label><type>javax.help.TOCView</type><data>UserHelpTOC.xml</data></view>
</helpset>
