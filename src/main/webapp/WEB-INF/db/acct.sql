-- Accounting periods: start and end date of each month of an account set (SysPara.acctMonthBetweenDay,
-- read by the budget and materials external data import).
CREATE TABLE acct_year_period (
  comp_code nvarchar(20) NOT NULL,
  copy_code nvarchar(20) NOT NULL,
  acct_year nvarchar(4) NOT NULL,
  acct_month nvarchar(2) NOT NULL,
  begin_date datetime NOT NULL,
  end_date datetime NOT NULL,
  PRIMARY KEY (comp_code, copy_code, acct_year, acct_month)
);

-- Bank reconciliation rows (acct/teller/check CheckAction acctRunCheck_save and its _check): side 'B' a
-- bank statement row, 'V' a bank-account ledger row; rows saved under one check_no are checked
-- (is_check 1) once the bank side's debit minus credit equals the ledger side's credit minus debit.
CREATE TABLE acct_bank_check (
  check_id int NOT NULL PRIMARY KEY,
  comp_code nvarchar(20) NOT NULL,
  copy_code nvarchar(20) NOT NULL,
  acct_year nvarchar(4) NOT NULL,
  subj_code nvarchar(20) NOT NULL,
  side nvarchar(1) NOT NULL,
  occur_date datetime NULL,
  settle_code nvarchar(20) NULL,
  bill_no nvarchar(50) NULL,
  vouch_no nvarchar(20) NULL,
  summary nvarchar(200) NULL,
  debit decimal(18,2) NOT NULL DEFAULT 0,
  credit decimal(18,2) NOT NULL DEFAULT 0,
  check_no nvarchar(20) NULL,
  is_check int NOT NULL DEFAULT 0
);

-- Custom reports (acct/reports ReportsAction, budg/func/reports BudgReportsAction; mod_code 'acct' or
-- 'budg'): the head of a report (header row count, ';'-separated row heights and column widths) and
-- its cells by row and column.
CREATE TABLE acct_reports (
  mod_code nvarchar(10) NOT NULL,
  acct_year nvarchar(4) NOT NULL,
  report_code nvarchar(50) NOT NULL,
  head_num int NOT NULL,
  report_row nvarchar(2000) NULL,
  report_col nvarchar(2000) NULL,
  PRIMARY KEY (mod_code, acct_year, report_code)
);
CREATE TABLE acct_reports_cell (
  mod_code nvarchar(10) NOT NULL,
  acct_year nvarchar(4) NOT NULL,
  report_code nvarchar(50) NOT NULL,
  row_no int NOT NULL,
  col_no int NOT NULL,
  cell_text nvarchar(1000) NULL,
  cell_type nvarchar(20) NULL,
  row_span int NULL,
  col_span int NULL,
  cell_style nvarchar(500) NULL,
  PRIMARY KEY (mod_code, acct_year, report_code, row_no, col_no)
);

-- Vouchers (acct/vouch Vouch1Action, VouchBO): the voucher, numbered within its month; its rows; the
-- auxiliary items of a row (cash flow, bank, audit, currency, cash-bank: asst_kind) kept under the
-- row's define_id; voucher templates; the log of the voucher EDI import.
CREATE TABLE acct_vouch (
  vouch_id int NOT NULL PRIMARY KEY,
  acct_year nvarchar(4) NOT NULL,
  acct_month nvarchar(2) NOT NULL,
  vouch_no int NOT NULL,
  vouch_date datetime NOT NULL,
  vouch_bill_num int NULL,
  maker nvarchar(20) NULL,
  emp_check nvarchar(20) NULL,
  emp_charge nvarchar(20) NULL,
  is_check int NOT NULL DEFAULT 0,
  emp_sign nvarchar(20) NULL,
  is_against int NOT NULL DEFAULT 0,
  emp_against nvarchar(20) NULL,
  note nvarchar(200) NULL
);
CREATE TABLE acct_vouch_detail (
  vouch_id int NOT NULL,
  vouch_row int NOT NULL,
  summary nvarchar(200) NULL,
  subj_code nvarchar(20) NOT NULL,
  debit decimal(18,2) NOT NULL DEFAULT 0,
  credit decimal(18,2) NOT NULL DEFAULT 0,
  define_id nvarchar(50) NULL,
  PRIMARY KEY (vouch_id, vouch_row)
);
CREATE TABLE acct_vouch_asst (
  define_id nvarchar(50) NOT NULL,
  asst_kind nvarchar(10) NOT NULL,
  item_code nvarchar(50) NULL,
  bill_no nvarchar(50) NULL,
  occur_date datetime NULL,
  amount decimal(18,2) NOT NULL DEFAULT 0
);
CREATE TABLE acct_vouch_template (
  template_id int NOT NULL PRIMARY KEY,
  template_year nvarchar(4) NOT NULL,
  template_name nvarchar(100) NOT NULL
);
CREATE TABLE acct_vouch_template_detail (
  template_id int NOT NULL,
  row_no int NOT NULL,
  summary nvarchar(200) NULL,
  subj_code nvarchar(20) NOT NULL,
  debit decimal(18,2) NOT NULL DEFAULT 0,
  credit decimal(18,2) NOT NULL DEFAULT 0,
  PRIMARY KEY (template_id, row_no)
);
CREATE TABLE acct_vouch_edi_log (
  log_id int NOT NULL PRIMARY KEY,
  log_date datetime NOT NULL,
  sheet_code nvarchar(50) NOT NULL,
  oper nvarchar(20) NULL,
  row_count int NOT NULL DEFAULT 0,
  note nvarchar(200) NULL
);

-- Backups of an account set (acct DataManagerAction, SQL Server procedures acct_data_*): the file under
-- Data/DataBak of the web root, and when it was taken and last restored.
CREATE TABLE acct_data_bak (
  file_name nvarchar(200) NOT NULL PRIMARY KEY,
  comp_code nvarchar(20) NOT NULL,
  copy_code nvarchar(20) NOT NULL,
  acct_year nvarchar(4) NULL,
  bak_name nvarchar(100) NULL,
  note nvarchar(200) NULL,
  bak_date datetime NOT NULL,
  recover_date datetime NULL
);
