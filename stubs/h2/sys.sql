-- H2 stand-ins for the SQL Server procedures of WEB-INF/db/sqlserver/sys_procedures.sql (see SysProcedures).
CREATE ALIAS sysUpdatePasswd FOR 'com.welvitix.stubs.h2.SysProcedures.updatePasswd';
CREATE ALIAS sysCopyCreate FOR 'com.welvitix.stubs.h2.SysProcedures.copyCreate';
CREATE ALIAS sysCopyYearInsert FOR 'com.welvitix.stubs.h2.SysProcedures.copyYearInsert';
CREATE ALIAS sysCopyYearDelete FOR 'com.welvitix.stubs.h2.SysProcedures.copyYearDelete';
CREATE ALIAS acctMonthendCloseOff FOR 'com.welvitix.stubs.h2.SysProcedures.monthendCloseOff';
CREATE ALIAS acctMonthendCloseOffCancel FOR 'com.welvitix.stubs.h2.SysProcedures.monthendCloseOffCancel';
-- H2 stand-in for the SQL Server function REVERSE (see SysProcedures.reverse).
CREATE ALIAS REVERSE FOR 'com.welvitix.stubs.h2.SysProcedures.reverse';
