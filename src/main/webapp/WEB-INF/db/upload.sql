-- Report upload (uploadreport): upload log written by ReportLogMgr, updated from the MQ replies
CREATE TABLE REPORT_UPLOAD_LOG (
  REPORT_ID bigint NOT NULL,
  UPLOAD_TIME varchar(23),
  UPLOAD_DATE varchar(8),
  UPLOAD_MODULE_NAME varchar(50),
  UPLOAD_STATE int
);

-- upload record of ReportServlet and the finance export (caizheng SetResultSendData)
CREATE TABLE rpt_upload_jsp (
  comp_code varchar(20),
  copy_code varchar(20),
  rep_name varchar(100),
  upload_date varchar(19),
  upload_user varchar(50),
  upload_month varchar(7),
  ZipFileID varchar(100),
  report_type varchar(20)
);

-- units, account sets and years of the old system, written by link/ConnectOldSystemAction
CREATE TABLE comp_copy_yearold (
  comp_code nvarchar(20),
  comp_name nvarchar(100),
  copy_code nvarchar(20),
  copy_name nvarchar(100),
  acct_year nvarchar(4)
);

-- old-system link: what link/FetchOldDataAction takes over from the old system (its ledger, check
-- types and items; acct_check_ledgerold gets a column per old check type), the mappings and working
-- ledger kept beside them, and what link/ExcelOutputZipAction reads into the workbooks
CREATE TABLE sys_outer_DateBase (
  comp_code nvarchar(20), copy_code nvarchar(20), acct_year nvarchar(4), mode_code nvarchar(20),
  oldcomp_code nvarchar(20), oldcopy_code nvarchar(20), oldacct_year nvarchar(4), oldmonth nvarchar(2)
);
CREATE TABLE acct_ledger_old (
  comp_code nvarchar(20), copy_code nvarchar(20), acct_year nvarchar(4), acct_subj_code nvarchar(20),
  acct_subj_name nvarchar(100), end_os numeric(19,2), direction int,
  check_type1 nvarchar(50), check_type2 nvarchar(50), check_type3 nvarchar(50), check_type4 nvarchar(50),
  check_type5 nvarchar(50), check_type6 nvarchar(50), check_type7 nvarchar(50), check_type8 nvarchar(50),
  is_last int, subj_type_code nvarchar(10), subj_type_name nvarchar(50), super_code nvarchar(20),
  subj_nature_code nvarchar(10), acct_subj_name_all nvarchar(300), subj_level int, is_cash int, is_num int,
  count_unit nvarchar(20), is_fc int, is_check int, define nvarchar(100), spell nvarchar(100), is_stop int,
  subj_define nvarchar(100), is_cbcs int, is_zero int, inout_type_code nvarchar(20), std_acc_code nvarchar(20),
  path_code nvarchar(200), is_carry int, is_budge int, std_type_code nvarchar(20)
);
CREATE TABLE acct_check_ledgerold (
  comp_code nvarchar(20), copy_code nvarchar(20), acct_year nvarchar(4), acct_subj_code nvarchar(20),
  end_os numeric(19,2), direction int
);
CREATE TABLE acct_check_type_old (
  comp_code nvarchar(20), copy_code nvarchar(20), typeid nvarchar(40), check_type nvarchar(100),
  table_id nvarchar(60), table_name nvarchar(100), code_field nvarchar(60), name_field nvarchar(60),
  level_field nvarchar(60), table_level int, is_year int, year_field nvarchar(60)
);
CREATE TABLE acct_check_type_new (
  comp_code nvarchar(20), copy_code nvarchar(20), typeid nvarchar(40), check_type nvarchar(100),
  table_id nvarchar(60), table_name nvarchar(100), code_field nvarchar(60), name_field nvarchar(60),
  level_field nvarchar(60), table_level int, is_year int, year_field nvarchar(60)
);
CREATE TABLE acct_check_type_map (
  comp_code nvarchar(20), copy_code nvarchar(20), typeid_old nvarchar(40), typeid_new nvarchar(40)
);
CREATE TABLE acct_check_item_old (
  comp_code nvarchar(20), copy_code nvarchar(20), typeid_old nvarchar(40), item_code_old nvarchar(40),
  item_name_old nvarchar(100), is_sys int, is_last int
);
CREATE TABLE acct_check_item_new (
  comp_code nvarchar(20), copy_code nvarchar(20), typeid_new nvarchar(40), item_code_new nvarchar(40),
  item_name_new nvarchar(100), is_sys int, is_last int
);
CREATE TABLE acct_check_item_map (
  comp_code nvarchar(20), copy_code nvarchar(20), typeid_old nvarchar(40), item_code_old nvarchar(40),
  item_name_old nvarchar(100), typeid_new nvarchar(40), item_code_new nvarchar(40), item_name_new nvarchar(100)
);
CREATE TABLE acct_Subj_Match (
  comp_code nvarchar(20), copy_code nvarchar(20), acct_year nvarchar(4), check_method int,
  old_Subj_code nvarchar(20), old_Subj_name nvarchar(100), end_os numeric(19,2),
  new_Subj_code nvarchar(20), new_subj_name nvarchar(100), begin_os numeric(19,2)
);
CREATE TABLE acct_ledger_temp (
  comp_code nvarchar(20), copy_code nvarchar(20), acct_year nvarchar(4), acct_subj_code nvarchar(20),
  end_os numeric(19,2), afterend_os numeric(19,2), remark nvarchar(200)
);
CREATE TABLE acct_vouch_adjust (
  ID int NOT NULL PRIMARY KEY, comp_code nvarchar(20), copy_code nvarchar(20), acct_year nvarchar(4), Vouch_no int
);
CREATE TABLE acct_vouch_adjustdetail (
  Vouch_id int, comp_code nvarchar(20), copy_code nvarchar(20), acct_year nvarchar(4), summary nvarchar(200),
  Subj_code nvarchar(20), Subj_name nvarchar(100), amt_debit numeric(19,2), amt_credit numeric(19,2)
);
CREATE TABLE acct_subj_type (
  comp_code nvarchar(20), copy_code nvarchar(20), subj_type_code nvarchar(10), subj_type_name nvarchar(50)
);
CREATE TABLE sys_subj_nature (subj_nature_code nvarchar(10), subj_nature_name nvarchar(50));
CREATE TABLE sys_check_define (check_id int, check_name nvarchar(100), table_id nvarchar(60));
CREATE TABLE sys_dept_kind (comp_code nvarchar(20), kind_code nvarchar(20), kind_name nvarchar(50));
CREATE TABLE b_dict_dept_kind (dept_kind_code nvarchar(20), dept_kind_name nvarchar(50));
