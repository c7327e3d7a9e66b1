-- H2 stand-in for the SQL Server procedures that store the SQL definitions
-- (com.welvitix.stubs.h2.SqlDefineProcedures).
CREATE ALIAS sysAutoSaveSqlDefineToDb FOR 'com.welvitix.stubs.h2.SqlDefineProcedures.saveSqlDefine';
CREATE ALIAS sysAutoDelAllSqlDefineFromDb FOR 'com.welvitix.stubs.h2.SqlDefineProcedures.delAllSqlDefine';
