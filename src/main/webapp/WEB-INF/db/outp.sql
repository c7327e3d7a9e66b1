-- Outpatient receipts and fee dictionary synced from the HIS (business/service, hbos/dao), and the
-- account subjects and auxiliary items the cash-type mapping reads and writes.
CREATE TABLE outp_acct_master (
  ACCT_NO varchar(30) NOT NULL,
  OPERATOR_NO varchar(20),
  OPERATOR_Name nvarchar(50),
  ACCT_DATE datetime,
  MIN_RCPT_NO varchar(30),
  MAX_RCPT_NO varchar(30),
  RCPTS_NUM int,
  FREE_NUM int,
  REFUND_NUM int,
  REFUND_CHARGES decimal(18,2),
  TOTAL_COSTS decimal(18,2),
  TOTAL_CHARGES decimal(18,2),
  vouch_no varchar(30) NOT NULL DEFAULT '',
  comp_code varchar(20) NOT NULL,
  copy_code varchar(20) NOT NULL
);
CREATE TABLE outp_acct_detail (
  ACCT_NO varchar(30) NOT NULL,
  FEE_CLASS varchar(20),
  COSTS decimal(18,2),
  CHARGES decimal(18,2),
  comp_code varchar(20) NOT NULL,
  copy_code varchar(20) NOT NULL
);
CREATE TABLE outp_acct_money (
  ACCT_NO varchar(30) NOT NULL,
  MONEY_TYPE nvarchar(20),
  INCOME_AMOUNT decimal(18,2),
  comp_code varchar(20) NOT NULL,
  copy_code varchar(20) NOT NULL
);
CREATE TABLE OUTP_RCPT_FEE_DICT (
  SERIAL_NO int NOT NULL,
  FEE_CLASS_CODE varchar(20) NOT NULL,
  FEE_CLASS_NAME nvarchar(50),
  INPUT_CODE varchar(20),
  INPUT_CODE_wb varchar(20),
  comp_code varchar(20) NOT NULL,
  copy_code varchar(20) NOT NULL
);
CREATE TABLE acct_subj (
  comp_code varchar(20) NOT NULL,
  copy_code varchar(20) NOT NULL,
  acct_year varchar(4) NOT NULL,
  acct_subj_code varchar(20) NOT NULL,
  acct_subj_name nvarchar(100),
  subj_type_code varchar(10),
  subj_nature_code varchar(10),
  is_last int NOT NULL DEFAULT 1,
  is_check int NOT NULL DEFAULT 0,
  check_type1 nvarchar(50), check_type2 nvarchar(50), check_type3 nvarchar(50), check_type4 nvarchar(50),
  check_type5 nvarchar(50), check_type6 nvarchar(50), check_type7 nvarchar(50), check_type8 nvarchar(50),
  acct_subj_name_all nvarchar(300), direction int, check_method int, contact_type int, is_cash int, is_budge int,
  mandatory_id int,
  PRIMARY KEY (comp_code, copy_code, acct_year, acct_subj_code)
);
CREATE TABLE acct_subj_cash_map (
  comp_code varchar(20) NOT NULL,
  copy_code varchar(20) NOT NULL,
  acct_year varchar(4) NOT NULL,
  acct_subj_code varchar(20) NOT NULL,
  cash_type_code varchar(20) NOT NULL,
  summary nvarchar(100),
  is_check int,
  is_special int,
  check_type1 varchar(50), check_type2 varchar(50), check_type3 varchar(50), check_type4 varchar(50),
  check_type5 varchar(50), check_type6 varchar(50), check_type7 varchar(50), check_type8 varchar(50),
  PRIMARY KEY (comp_code, copy_code, acct_year, cash_type_code)
);
CREATE TABLE acct_self_type (
  comp_code varchar(20) NOT NULL,
  copy_code varchar(20) NOT NULL,
  type_id varchar(20) NOT NULL,
  check_type nvarchar(50) NOT NULL
);
CREATE TABLE acct_self_item (
  comp_code varchar(20) NOT NULL,
  copy_code varchar(20) NOT NULL,
  type_id varchar(20) NOT NULL,
  item_code varchar(20) NOT NULL,
  item_name nvarchar(100)
);
CREATE TABLE sys_dept (comp_code varchar(20) NOT NULL, dept_code varchar(20) NOT NULL, dept_name nvarchar(100), is_last int NOT NULL DEFAULT 1);
CREATE TABLE sys_vendor_dict (comp_code varchar(20) NOT NULL, ven_code varchar(20) NOT NULL, ven_name nvarchar(100));
CREATE TABLE sys_emp (comp_code varchar(20) NOT NULL, emp_code varchar(20) NOT NULL, emp_name nvarchar(50));
CREATE TABLE sys_emp_title (title_code varchar(20) NOT NULL, title_name nvarchar(50));
CREATE TABLE sys_emp_type (emp_type_code varchar(20) NOT NULL, emp_type_name nvarchar(50));
CREATE TABLE sys_money_resource (fund_source_code varchar(20) NOT NULL, fund_source_name nvarchar(50));
CREATE TABLE sys_pay_cond (comp_code varchar(20) NOT NULL, pay_code varchar(20) NOT NULL, pay_name nvarchar(50));
CREATE TABLE sys_store_dict (comp_code varchar(20) NOT NULL, store_code varchar(20) NOT NULL, store_name nvarchar(50));
