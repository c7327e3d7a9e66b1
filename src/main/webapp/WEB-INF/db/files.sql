-- Print templates (PrintTempletSaveAction saves, PrintTempletExecAction runs them): the template
-- SQL with :name: placeholders, its count of main-table columns, and the column names and
-- detail-column count taken from the SQL when it was saved.
CREATE TABLE sys_prn_templet (
  sql_code nvarchar(50) NOT NULL PRIMARY KEY,
  head_count int NULL,
  sql_text nvarchar(4000) NULL,
  col_names nvarchar(4000) NULL,
  detail_count int NULL
);

-- Report definitions and their data/detail rows (ReportAction: budget workbook import, mod_code '09').
CREATE TABLE acct_def (
  mod_code nvarchar(20) NOT NULL,
  comp_code nvarchar(20) NOT NULL,
  copy_code nvarchar(20) NOT NULL,
  acct_year nvarchar(4) NOT NULL,
  report_code nvarchar(20) NOT NULL,
  report_name nvarchar(100) NULL,
  report_type nvarchar(10) NULL,
  report_hzfs nvarchar(10) NULL,
  note nvarchar(200) NULL,
  is_backup nvarchar(1) NULL,
  group_code nvarchar(20) NULL
);

CREATE TABLE acct_def_data (
  mod_code nvarchar(20) NOT NULL,
  comp_code nvarchar(20) NOT NULL,
  copy_code nvarchar(20) NOT NULL,
  acct_year nvarchar(4) NOT NULL,
  report_code nvarchar(20) NOT NULL,
  data_period nvarchar(20) NULL,
  comp_subj_code nvarchar(20) NULL,
  is_check nvarchar(1) NULL
);

CREATE TABLE acct_def_detail (
  mod_code nvarchar(20) NOT NULL,
  comp_code nvarchar(20) NOT NULL,
  copy_code nvarchar(20) NOT NULL,
  report_code nvarchar(20) NOT NULL
);

CREATE TABLE acct_def_detail_data (
  mod_code nvarchar(20) NOT NULL,
  comp_code nvarchar(20) NOT NULL,
  copy_code nvarchar(20) NOT NULL,
  report_code nvarchar(20) NOT NULL,
  acct_year nvarchar(4),
  data_period nvarchar(20),
  [row] int,
  col int,
  data nvarchar(200)
);
