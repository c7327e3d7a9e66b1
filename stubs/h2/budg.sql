-- H2 stand-in for the SQL Server function dbo.ven_bill_no (com.welvitix.stubs.h2.BudgProcedures).
CREATE SCHEMA IF NOT EXISTS dbo;
CREATE ALIAS dbo.ven_bill_no FOR 'com.welvitix.stubs.h2.BudgProcedures.venBillNo';
