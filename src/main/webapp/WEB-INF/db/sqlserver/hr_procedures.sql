-- SQL Server procedure called by the photo definitions of WEB-INF/viewhigh/sql/hr.xml (hbos/hr
-- ZipAction, ZipTalentAction, ZipPersonAction, ZipTitleEmpAction). Create it once on SQL Server.
-- The stand-in does not run this folder; stubs/h2/hr.sql gives it an H2 version (HrProcedures).
-- For each <tr> of @pics sets @column of @table to the picture path (td1) on the rows whose @key is
-- td2, within the unit, account set and year where these are given; answers the rows changed.
CREATE PROCEDURE hr_photoBatchUpdate @pics ntext, @table sysname, @column sysname, @key sysname,
  @comp_code varchar(20), @copy_code varchar(20), @acct_year varchar(4)
AS
BEGIN
  SET NOCOUNT ON
  DECLARE @doc int, @sql nvarchar(4000), @n int
  EXEC sp_xml_preparedocument @doc OUTPUT, @pics
  SELECT td1, td2 INTO #pics FROM OPENXML(@doc, '//tr', 2) WITH (td1 nvarchar(500), td2 nvarchar(50))
  EXEC sp_xml_removedocument @doc
  SET @sql = N'UPDATE t SET ' + QUOTENAME(@column) + N' = p.td1 FROM ' + QUOTENAME(@table)
    + N' t JOIN #pics p ON t.' + QUOTENAME(@key) + N' = p.td2 WHERE 1 = 1'
  IF @comp_code IS NOT NULL SET @sql = @sql + N' AND t.comp_code = @c'
  IF @copy_code IS NOT NULL SET @sql = @sql + N' AND t.copy_code = @y'
  IF @acct_year IS NOT NULL SET @sql = @sql + N' AND t.acct_year = @a'
  EXEC sp_executesql @sql, N'@c varchar(20), @y varchar(20), @a varchar(4)', @comp_code, @copy_code, @acct_year
  SET @n = @@ROWCOUNT
  DROP TABLE #pics
  SELECT @n AS changed
END
GO
