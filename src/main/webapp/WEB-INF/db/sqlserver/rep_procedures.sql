-- SQL Server procedures called by the workflow SQL definitions work_flow_template_update and
-- work_table_work_example_fillForm (WEB-INF/viewhigh/sql/rep.xml). Create them once on SQL Server,
-- after the tables of WEB-INF/db/*.sql. The stand-in does not run this folder; stubs/h2/rep.sql gives
-- it H2 versions (RepProcedures).
-- Updates the template of that id, or with an empty id stores a new one under the next free id;
-- answers the id.
CREATE PROCEDURE work_flow_template_save @id varchar(20), @name nvarchar(100), @type varchar(20),
  @mod_code varchar(20), @description nvarchar(500), @table_id varchar(50), @text nvarchar(max)
AS
BEGIN
  SET NOCOUNT ON
  DECLARE @template_id int
  IF ISNULL(LTRIM(@id), '') = ''
  BEGIN
    SELECT @template_id = ISNULL(MAX(work_template_id), 0) + 1 FROM work_template WITH (TABLOCKX)
    INSERT INTO work_template (work_template_id, work_template_name, work_template_type, work_template_mod_code,
      work_template_description, work_table_id, work_template_text)
      VALUES (@template_id, @name, @type, @mod_code, @description, @table_id, @text)
  END
  ELSE
  BEGIN
    SET @template_id = CAST(@id AS int)
    UPDATE work_template SET work_template_name = @name, work_template_type = @type, work_template_mod_code = @mod_code,
      work_template_description = @description, work_table_id = @table_id, work_template_text = @text
      WHERE work_template_id = @template_id
  END
  SELECT @template_id AS work_template_id
END
GO
-- The rows of a view for a form: all columns (@mode '0') or the listed ones (@mode '1'); @where is
-- the where clause FormAction builds from the request's quoted ids.
CREATE PROCEDURE work_example_fillForm @mode varchar(1), @view varchar(100), @columns nvarchar(2000),
  @where nvarchar(max)
AS
BEGIN
  SET NOCOUNT ON
  DECLARE @sql nvarchar(max)
  SET @sql = N'SELECT ' + CASE WHEN @mode = '1' THEN @columns ELSE N'*' END + N' FROM ' + @view + N' ' + @where
  EXEC (@sql)
END
GO
