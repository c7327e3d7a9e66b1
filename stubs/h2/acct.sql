-- H2 stand-in for the SQL Server procedures of WEB-INF/db/sqlserver/acct_procedures.sql
-- (com.welvitix.stubs.h2.AcctProcedures).
CREATE ALIAS acct_reports_define_head FOR 'com.welvitix.stubs.h2.AcctProcedures.reportsDefineHead';
CREATE ALIAS acct_reports_define_cells FOR 'com.welvitix.stubs.h2.AcctProcedures.reportsDefineCells';
CREATE ALIAS acct_reports_cells FOR 'com.welvitix.stubs.h2.AcctProcedures.reportsCells';
CREATE ALIAS acct_vouch_insert FOR 'com.welvitix.stubs.h2.AcctProcedures.vouchInsert';
CREATE ALIAS acct_vouch_save FOR 'com.welvitix.stubs.h2.AcctProcedures.vouchSave';
CREATE ALIAS acct_vouch_template_save FOR 'com.welvitix.stubs.h2.AcctProcedures.templateSave';
