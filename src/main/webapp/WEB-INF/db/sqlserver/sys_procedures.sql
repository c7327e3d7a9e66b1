-- SQL Server procedures called by the SQL definitions update_passwd, sysDictsUnitinfoCopy* and
-- acctMonthendCloseOff_*
-- (WEB-INF/viewhigh/sql/sys.xml). Create them once on SQL Server, after the tables of WEB-INF/db/*.sql.
-- The stand-in does not run this folder; stubs/h2/sys.sql gives it H2 versions (SysProcedures).
CREATE PROCEDURE sysUpdatePasswd @user_code varchar(50), @old_pwd varchar(64), @new_pwd varchar(64)
AS
BEGIN
  SET NOCOUNT ON
  UPDATE sys_user SET password = @new_pwd WHERE LOWER(user_code) = LOWER(@user_code) AND password = @old_pwd
  IF @@ROWCOUNT > 0 SELECT N'密码修改成功' AS msg ELSE SELECT N'原密码错误' AS msg
END
GO
CREATE PROCEDURE sysCopyCreate @comp_code varchar(20), @copy_code varchar(20), @copy_name nvarchar(100),
  @co_code varchar(20), @acct_year varchar(4)
AS
BEGIN
  SET NOCOUNT ON
  INSERT INTO sys_copy (comp_code, copy_code, copy_name, co_code) VALUES (@comp_code, @copy_code, @copy_name, @co_code)
  INSERT INTO acct_year (comp_code, copy_code, acct_year, begin_date, end_date)
    VALUES (@comp_code, @copy_code, @acct_year, @acct_year + '-01-01', @acct_year + '-12-31')
END
GO
CREATE PROCEDURE sysCopyYearInsert @comp_code varchar(20), @copy_code varchar(20), @acct_year varchar(4),
  @period_num varchar(10), @begin_date varchar(10), @end_date varchar(10), @new_flag varchar(1)
AS
BEGIN
  SET NOCOUNT ON
  INSERT INTO acct_year (comp_code, copy_code, acct_year, begin_date, end_date)
    VALUES (@comp_code, @copy_code, @acct_year, @begin_date, @end_date)
  SELECT DISTINCT report_path AS rep_path, @comp_code AS comp_code, @copy_code AS copy_code
    FROM sys_mod WHERE is_report = 1 AND report_path IS NOT NULL
END
GO
CREATE PROCEDURE sysCopyYearDelete @comp_code varchar(20), @copy_code varchar(20), @acct_year varchar(4)
AS
BEGIN
  SET NOCOUNT ON
  DELETE FROM acct_year WHERE comp_code = @comp_code AND copy_code = @copy_code AND acct_year = @acct_year
  IF @@ROWCOUNT = 0 RETURN
  DECLARE @is_del_comp varchar(1)
  SET @is_del_comp = '0'
  IF NOT EXISTS (SELECT 1 FROM acct_year WHERE comp_code = @comp_code AND copy_code = @copy_code)
  BEGIN
    DELETE FROM sys_copy WHERE comp_code = @comp_code AND copy_code = @copy_code
    SET @is_del_comp = '1'
  END
  SELECT DISTINCT @is_del_comp AS is_del_comp, report_path AS data_path FROM sys_mod WHERE is_report = 1 AND report_path IS NOT NULL
END
GO
CREATE PROCEDURE acctMonthendCloseOff @comp_code varchar(20), @copy_code varchar(20), @acct_year varchar(4),
  @acct_month varchar(2), @flag varchar(1), @user_code varchar(50)
AS
BEGIN
  SET NOCOUNT ON
  DECLARE @next varchar(4)
  SET @next = CONVERT(varchar(4), CONVERT(int, @acct_year) + 1)
  EXEC sysCopyYearInsert @comp_code, @copy_code, @next, '12', @next + '-01-01', @next + '-12-31', '0'
END
GO
CREATE PROCEDURE acctMonthendCloseOffCancel @comp_code varchar(20), @copy_code varchar(20), @acct_year varchar(4),
  @acct_month varchar(2), @flag varchar(1), @user_code varchar(50)
AS
BEGIN
  SET NOCOUNT ON
  EXEC sysCopyYearDelete @comp_code, @copy_code, @acct_year
END
GO
