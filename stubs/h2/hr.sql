-- H2 stand-in for the SQL Server procedure hr_photoBatchUpdate (see HrProcedures).
CREATE ALIAS hr_photoBatchUpdate FOR "com.welvitix.stubs.h2.HrProcedures.photoBatchUpdate";
