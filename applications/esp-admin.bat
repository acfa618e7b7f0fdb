@echo off
rem The ESP admin tool: esp-admin -username NAME -password PASS -command [argument]
rem JAVA_OPTS is passed to java, e.g. set JAVA_OPTS=-Desp.preferences=C:\ESP\esp.preferences
java %JAVA_OPTS% -cp "%~dp0..\target\classes;%~dp0..\target\lib\*" dalveza.esp.admin.command.EspAdminCommand %*
