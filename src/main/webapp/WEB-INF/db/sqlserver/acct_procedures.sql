-- SQL Server procedures called by the accounting SQL definitions (WEB-INF/viewhigh/sql/acct.xml).
-- Create them once on SQL Server, after the tables of WEB-INF/db/*.sql. The stand-in does not run
-- this folder; stubs/h2/acct.sql gives it H2 versions (AcctProcedures).
CREATE PROCEDURE acct_reports_define_head @mod_code varchar(10), @acct_year varchar(4), @report_code varchar(50),
  @head_num int, @report_row nvarchar(2000), @report_col nvarchar(2000)
AS
BEGIN
  SET NOCOUNT ON
  DELETE FROM acct_reports_cell WHERE mod_code = @mod_code AND acct_year = @acct_year AND report_code = @report_code
  DELETE FROM acct_reports WHERE mod_code = @mod_code AND acct_year = @acct_year AND report_code = @report_code
  SET NOCOUNT OFF
  INSERT INTO acct_reports (mod_code, acct_year, report_code, head_num, report_row, report_col)
    VALUES (@mod_code, @acct_year, @report_code, @head_num, @report_row, @report_col)
END
GO
-- The cells of <root acct_year=".." report_code=".."><record><row_no/><col_no/><cell_text/><cell_type/>
-- <row_span/><col_span/><cell_style/></record>...</root>; a long request comes in several parts.
CREATE PROCEDURE acct_reports_define_cells @mod_code varchar(10), @xml nvarchar(max)
AS
BEGIN
  SET NOCOUNT ON
  DECLARE @x xml
  SET @x = CAST(@xml AS xml)
  SET NOCOUNT OFF
  INSERT INTO acct_reports_cell (mod_code, acct_year, report_code, row_no, col_no, cell_text, cell_type, row_span, col_span, cell_style)
  SELECT @mod_code, @x.value('(/root/@acct_year)[1]', 'varchar(4)'), @x.value('(/root/@report_code)[1]', 'varchar(50)'),
    r.value('(row_no)[1]', 'int'), r.value('(col_no)[1]', 'int'), r.value('(cell_text)[1]', 'nvarchar(1000)'),
    r.value('(cell_type)[1]', 'nvarchar(20)'), r.value('(row_span)[1]', 'int'), r.value('(col_span)[1]', 'int'),
    r.value('(cell_style)[1]', 'nvarchar(500)')
  FROM @x.nodes('/root/record') AS t(r)
END
GO
-- One row per report row, five columns per column number: text, type, rowspan, colspan, style.
CREATE PROCEDURE acct_reports_cells @mod_code varchar(10), @acct_year varchar(4), @report_code varchar(50)
AS
BEGIN
  SET NOCOUNT ON
  DECLARE @cols int, @i int, @c nvarchar(10), @sql nvarchar(max)
  SELECT @cols = MAX(col_no) FROM acct_reports_cell WHERE mod_code = @mod_code AND acct_year = @acct_year AND report_code = @report_code
  IF @cols IS NULL RETURN
  SET @sql = N'SELECT '
  SET @i = 1
  WHILE @i <= @cols
  BEGIN
    SET @c = CAST(@i AS nvarchar(10))
    SET @sql = @sql + CASE WHEN @i > 1 THEN N', ' ELSE N'' END
      + N'MAX(CASE WHEN col_no = ' + @c + N' THEN cell_text END) AS text' + @c
      + N', MAX(CASE WHEN col_no = ' + @c + N' THEN cell_type END) AS type' + @c
      + N', MAX(CASE WHEN col_no = ' + @c + N' THEN row_span END) AS rowspan' + @c
      + N', MAX(CASE WHEN col_no = ' + @c + N' THEN col_span END) AS colspan' + @c
      + N', MAX(CASE WHEN col_no = ' + @c + N' THEN cell_style END) AS style' + @c
    SET @i = @i + 1
  END
  SET @sql = @sql + N' FROM acct_reports_cell WHERE mod_code = @m AND acct_year = @y AND report_code = @r GROUP BY row_no ORDER BY row_no'
  EXEC sp_executesql @sql, N'@m varchar(10), @y varchar(4), @r varchar(50)', @mod_code, @acct_year, @report_code
END
GO
-- A new voucher of the date's month, numbered after the month's last; answers its id and number.
CREATE PROCEDURE acct_vouch_insert @vouch_date varchar(10), @vouch_bill_num int, @maker varchar(20)
AS
BEGIN
  SET NOCOUNT ON
  DECLARE @id int, @no int, @y varchar(4), @m varchar(2)
  SET @y = LEFT(@vouch_date, 4)
  SET @m = SUBSTRING(@vouch_date, 6, 2)
  SELECT @id = ISNULL(MAX(vouch_id), 0) + 1 FROM acct_vouch WITH (TABLOCKX)
  SELECT @no = ISNULL(MAX(vouch_no), 0) + 1 FROM acct_vouch WHERE acct_year = @y AND acct_month = @m
  INSERT INTO acct_vouch (vouch_id, acct_year, acct_month, vouch_no, vouch_date, vouch_bill_num, maker)
    VALUES (@id, @y, @m, @no, CONVERT(datetime, @vouch_date, 120), @vouch_bill_num, @maker)
  SELECT @id AS vouch_id, @no AS vouch_no
END
GO
-- An unchecked voucher's head updated and its rows removed (the rows that follow replace them).
CREATE PROCEDURE acct_vouch_save @vouch_id int, @vouch_bill_num int, @vouch_date varchar(10), @maker varchar(20)
AS
BEGIN
  SET NOCOUNT ON
  IF EXISTS (SELECT 1 FROM acct_vouch WHERE vouch_id = @vouch_id AND is_check = 1)
  BEGIN
    RAISERROR (N'凭证已审核，不能修改', 16, 1)
    RETURN
  END
  UPDATE acct_vouch SET vouch_bill_num = @vouch_bill_num, vouch_date = CONVERT(datetime, @vouch_date, 120), acct_year = LEFT(@vouch_date, 4),
    acct_month = SUBSTRING(@vouch_date, 6, 2), maker = @maker
    WHERE vouch_id = @vouch_id
  DELETE FROM acct_vouch_detail WHERE vouch_id = @vouch_id
END
GO
-- A template of the year and name: a new one, or with @cover '1' the existing one emptied; answers its id.
CREATE PROCEDURE acct_vouch_template_save @template_year varchar(4), @template_name nvarchar(100), @cover varchar(1)
AS
BEGIN
  SET NOCOUNT ON
  DECLARE @id int
  SELECT @id = template_id FROM acct_vouch_template WHERE template_year = @template_year AND template_name = @template_name
  IF @id IS NOT NULL AND ISNULL(@cover, '') <> '1'
  BEGIN
    RAISERROR (N'凭证模板已存在', 16, 1)
    RETURN
  END
  IF @id IS NULL
  BEGIN
    SELECT @id = ISNULL(MAX(template_id), 0) + 1 FROM acct_vouch_template WITH (TABLOCKX)
    INSERT INTO acct_vouch_template (template_id, template_year, template_name) VALUES (@id, @template_year, @template_name)
  END
  ELSE
    DELETE FROM acct_vouch_template_detail WHERE template_id = @id
  SELECT @id AS template_id
END
GO
-- Backup of an account set (acct DataManagerAction acctSysDataManager_backup): _pre makes a work
-- database named as the backup file, the backup copies into it the rows of the unit and copy of
-- every table that has comp_code and copy_code but the list of backups (acct_data_bak), _end writes
-- it to <web root>/Data/DataBak/<file> (the program then zips that file) and _drop removes the work
-- database.
CREATE PROCEDURE acct_data_backup_pre @acct_year varchar(4), @bak_name nvarchar(100), @path nvarchar(400),
  @comp_code varchar(20), @copy_code varchar(20)
AS
BEGIN
  SET NOCOUNT ON
  DECLARE @file nvarchar(200), @sql nvarchar(max)
  SET @file = @comp_code + '_' + @copy_code + '_' + ISNULL(@acct_year, '') + '_'
    + REPLACE(REPLACE(REPLACE(CONVERT(varchar(19), GETDATE(), 120), '-', ''), ':', ''), ' ', '')
  SET @sql = N'CREATE DATABASE ' + QUOTENAME(@file)
  EXEC (@sql)
  SELECT @file AS file_name
END
GO
CREATE PROCEDURE acct_data_backup @comp_code varchar(20), @copy_code varchar(20), @acct_year varchar(4),
  @bak_name nvarchar(100), @note nvarchar(200), @file nvarchar(200)
AS
BEGIN
  SET NOCOUNT ON
  DECLARE @t sysname, @sql nvarchar(max)
  DECLARE c CURSOR LOCAL FOR
    SELECT o.name FROM sysobjects o WHERE o.type = 'U' AND o.name <> 'acct_data_bak'
      AND EXISTS (SELECT 1 FROM syscolumns s WHERE s.id = o.id AND s.name = 'comp_code')
      AND EXISTS (SELECT 1 FROM syscolumns s WHERE s.id = o.id AND s.name = 'copy_code')
  OPEN c
  FETCH NEXT FROM c INTO @t
  WHILE @@FETCH_STATUS = 0
  BEGIN
    SET @sql = N'SELECT * INTO ' + QUOTENAME(@file) + N'.dbo.' + QUOTENAME(@t) + N' FROM dbo.' + QUOTENAME(@t)
      + N' WHERE comp_code = @c AND copy_code = @p'
    EXEC sp_executesql @sql, N'@c varchar(20), @p varchar(20)', @comp_code, @copy_code
    FETCH NEXT FROM c INTO @t
  END
  CLOSE c
  DEALLOCATE c
  INSERT INTO acct_data_bak (file_name, comp_code, copy_code, acct_year, bak_name, note, bak_date)
    VALUES (@file, @comp_code, @copy_code, @acct_year, @bak_name, @note, GETDATE())
END
GO
CREATE PROCEDURE acct_data_backup_end @file nvarchar(200), @path nvarchar(400)
AS
BEGIN
  SET NOCOUNT ON
  DECLARE @sql nvarchar(max)
  SET @sql = N'BACKUP DATABASE ' + QUOTENAME(@file) + N' TO DISK = @d WITH INIT'
  DECLARE @disk nvarchar(600)
  SET @disk = @path + N'Data/DataBak/' + @file
  EXEC sp_executesql @sql, N'@d nvarchar(600)', @disk
END
GO
CREATE PROCEDURE acct_data_backup_drop @file nvarchar(200), @path nvarchar(400)
AS
BEGIN
  SET NOCOUNT ON
  DECLARE @sql nvarchar(max)
  SET @sql = N'DROP DATABASE ' + QUOTENAME(@file)
  EXEC (@sql)
END
GO
-- Restore (acctSysDataManager_recover): _pre answers the work database, the backup file and the
-- RESTORE statement the program runs; the restore replaces the unit and copy's rows of every table
-- of the work database but acct_data_bak; _end notes the time in acct_data_bak; _drop removes the
-- work database.
CREATE PROCEDURE acct_data_recover_pre @comp_code varchar(20), @copy_code varchar(20), @bak_name nvarchar(100),
  @file nvarchar(200), @path nvarchar(400)
AS
BEGIN
  SET NOCOUNT ON
  DECLARE @tmp nvarchar(220)
  SET @tmp = N'rcv_' + @file
  SELECT @tmp AS work_db, @file AS file_name,
    N'RESTORE DATABASE ' + QUOTENAME(@tmp) + N' FROM DISK = N''' + REPLACE(@path + N'Data/DataBak/' + @file, N'''', N'''''')
      + N''' WITH REPLACE' AS restore_sql
END
GO
CREATE PROCEDURE acct_data_recover @comp_code varchar(20), @copy_code varchar(20), @bak_name nvarchar(100),
  @tmp nvarchar(220), @file nvarchar(200)
AS
BEGIN
  SET NOCOUNT ON
  DECLARE @tabs TABLE (name sysname)
  DECLARE @t sysname, @cols nvarchar(max), @ident bit, @sql nvarchar(max)
  SET @sql = N'SELECT name FROM ' + QUOTENAME(@tmp) + N'.dbo.sysobjects WHERE type = ''U'''
  INSERT INTO @tabs EXEC sp_executesql @sql
  DECLARE c CURSOR LOCAL FOR SELECT name FROM @tabs WHERE OBJECT_ID(N'dbo.' + QUOTENAME(name)) IS NOT NULL
    AND name <> 'acct_data_bak'
  OPEN c
  FETCH NEXT FROM c INTO @t
  WHILE @@FETCH_STATUS = 0
  BEGIN
    SET @cols = NULL
    SELECT @cols = ISNULL(@cols + N', ', N'') + QUOTENAME(name) FROM syscolumns
      WHERE id = OBJECT_ID(N'dbo.' + QUOTENAME(@t)) ORDER BY colid
    SET @ident = ISNULL(OBJECTPROPERTY(OBJECT_ID(N'dbo.' + QUOTENAME(@t)), 'TableHasIdentity'), 0)
    SET @sql = N'DELETE FROM dbo.' + QUOTENAME(@t) + N' WHERE comp_code = @c AND copy_code = @p; '
      + CASE WHEN @ident = 1 THEN N'SET IDENTITY_INSERT dbo.' + QUOTENAME(@t) + N' ON; ' ELSE N'' END
      + N'INSERT INTO dbo.' + QUOTENAME(@t) + N' (' + @cols + N') SELECT ' + @cols + N' FROM '
      + QUOTENAME(@tmp) + N'.dbo.' + QUOTENAME(@t) + N'; '
      + CASE WHEN @ident = 1 THEN N'SET IDENTITY_INSERT dbo.' + QUOTENAME(@t) + N' OFF; ' ELSE N'' END
    EXEC sp_executesql @sql, N'@c varchar(20), @p varchar(20)', @comp_code, @copy_code
    FETCH NEXT FROM c INTO @t
  END
  CLOSE c
  DEALLOCATE c
END
GO
CREATE PROCEDURE acct_data_recover_end @comp_code varchar(20), @copy_code varchar(20), @bak_name nvarchar(100),
  @tmp nvarchar(220), @file nvarchar(200)
AS
BEGIN
  SET NOCOUNT ON
  UPDATE acct_data_bak SET recover_date = GETDATE() WHERE file_name = @file
END
GO
CREATE PROCEDURE acct_data_recover_drop @comp_code varchar(20), @copy_code varchar(20), @bak_name nvarchar(100),
  @tmp nvarchar(220), @file nvarchar(200)
AS
BEGIN
  SET NOCOUNT ON
  DECLARE @sql nvarchar(max)
  SET @sql = N'DROP DATABASE ' + QUOTENAME(@tmp)
  EXEC (@sql)
END
GO
