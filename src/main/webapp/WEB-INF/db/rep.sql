-- Reports, payment control, workflow and performance.

-- Modules: report_path is the folder of a module's report files under Data/<comp>/
-- (rep/rep2 RepDefineDeleteAction, CollectDelAction, definition repExchangeOfficeReport_get_report_path).
CREATE TABLE sys_mod (
  mod_code VARCHAR(20) NOT NULL PRIMARY KEY,
  report_path VARCHAR(50) NULL,
  is_report INT NOT NULL DEFAULT 0
);

-- Module parameters of a unit (perf PerfParaDataAction).
CREATE TABLE sys_para_data (
  mod_code NVARCHAR(20) NOT NULL,
  comp_code NVARCHAR(20) NOT NULL,
  para_code NVARCHAR(50) NOT NULL,
  para_value NVARCHAR(200) NULL
);

-- Report templates of a unit, account set and year (report exchange: repExchangeTemplate_send_dest_tab).
CREATE TABLE rep_report (
  comp_code VARCHAR(20) NOT NULL,
  copy_code VARCHAR(20) NOT NULL,
  acct_year VARCHAR(4) NOT NULL,
  mod_code VARCHAR(20) NOT NULL,
  report_code VARCHAR(50) NOT NULL
);

-- Report definition data, the request XML in parts of at most 1900 characters (repDefineDataSaveAction).
CREATE TABLE rep_report_define (
  comp_code VARCHAR(20) NOT NULL,
  copy_code VARCHAR(20) NOT NULL,
  acct_year VARCHAR(4) NOT NULL,
  report_code VARCHAR(50) NOT NULL,
  mod_code VARCHAR(20) NOT NULL,
  xml_data NVARCHAR(4000) NULL
);

-- Built report data, the request XML in parts of under 4000 characters (BuildAction func=data,
-- repBuildDelete_del, hr_repBuildDelete_del).
CREATE TABLE rep_report_data (
  comp_code VARCHAR(20) NOT NULL,
  copy_code VARCHAR(20) NOT NULL,
  acct_year VARCHAR(4) NOT NULL,
  report_code VARCHAR(50) NOT NULL,
  data_period VARCHAR(20) NOT NULL,
  mod_code VARCHAR(20) NOT NULL,
  xml_data NVARCHAR(4000) NULL
);

-- Consolidated (merged) report data (acctMergeBuildDelete).
CREATE TABLE rep_report_sum (
  comp_code VARCHAR(20) NOT NULL,
  copy_code VARCHAR(20) NOT NULL,
  acct_year VARCHAR(4) NOT NULL,
  mod_code VARCHAR(20) NOT NULL,
  period_type VARCHAR(10) NOT NULL,
  report_code VARCHAR(50) NOT NULL,
  hb_code VARCHAR(20) NOT NULL,
  data_period VARCHAR(20) NOT NULL
);

-- Report data a lower unit (sub_comp) sent up to comp_code/copy_code; is_receive 1 once taken in
-- (repExchangeOfficeReport_upreport_dest_tab, _receive_dest_tab, _receive_del, _receive_delall).
CREATE TABLE rep_report_receive (
  src_comp VARCHAR(20) NOT NULL,
  src_copy VARCHAR(20) NOT NULL,
  comp_code VARCHAR(20) NOT NULL,
  copy_code VARCHAR(20) NOT NULL,
  sub_comp VARCHAR(20) NOT NULL,
  acct_year VARCHAR(4) NOT NULL,
  mod_code VARCHAR(20) NOT NULL,
  report_code VARCHAR(50) NOT NULL,
  data_period VARCHAR(20) NOT NULL,
  is_receive INT NOT NULL DEFAULT 0
);

-- Payment-control bills of a template (payctl BuildAction func=data: pay_id names the bill's file
-- ctrl_data/<comp>/<copy>/data/<pay_id>.cll).
CREATE TABLE payctl_bill (
  pay_id INT IDENTITY(1,1) NOT NULL PRIMARY KEY,
  comp_code VARCHAR(20) NOT NULL,
  copy_code VARCHAR(20) NOT NULL,
  acct_year VARCHAR(4) NOT NULL,
  report_code VARCHAR(50) NOT NULL,
  pay_billcode VARCHAR(50) NULL,
  oper_code VARCHAR(50) NULL,
  emp_code VARCHAR(50) NULL,
  dept_code VARCHAR(50) NULL,
  bill_sum INT NULL,
  oper_date VARCHAR(20) NULL,
  xml_data NVARCHAR(MAX) NULL
);

-- Workflow templates (work TemplateAction: work_flow_template_update) and what a release writes:
-- task nodes, their receivers (incept_type 1 users, 3 roles, 6 relative) and branch conditions.
CREATE TABLE work_template (
  work_template_id INT NOT NULL PRIMARY KEY,
  work_template_name NVARCHAR(100) NULL,
  work_template_type VARCHAR(20) NULL,
  work_template_mod_code VARCHAR(20) NULL,
  work_template_description NVARCHAR(500) NULL,
  work_table_id VARCHAR(50) NULL,
  work_template_text NVARCHAR(MAX) NULL
);

-- Workflow forms: the form page of a business table (work FormAction update/select).
CREATE TABLE work_table (
  work_table_id VARCHAR(50) NOT NULL PRIMARY KEY,
  work_table_text NVARCHAR(MAX) NULL
);

CREATE TABLE work_template_node (
  node_index INT NOT NULL,
  work_template_id INT NOT NULL,
  node_id VARCHAR(50) NOT NULL,
  flow_id VARCHAR(50) NULL,
  node_name NVARCHAR(100) NULL,
  node_description NVARCHAR(500) NULL,
  node_parent_id VARCHAR(50) NULL,
  node_action VARCHAR(100) NULL,
  node_convert VARCHAR(100) NULL
);

CREATE TABLE work_template_incept (
  work_template_id INT NOT NULL,
  node_id VARCHAR(50) NOT NULL,
  incept_type INT NOT NULL,
  incept_value NVARCHAR(1000) NULL
);

CREATE TABLE work_template_where (
  work_template_id INT NOT NULL,
  flow_id VARCHAR(50) NOT NULL,
  view_code VARCHAR(100) NULL,
  lparenthes VARCHAR(20) NULL,
  column_code VARCHAR(100) NULL,
  column_name NVARCHAR(100) NULL,
  expression VARCHAR(20) NULL,
  right_value NVARCHAR(200) NULL,
  rparenthes VARCHAR(20) NULL,
  relation VARCHAR(10) NULL,
  expression_name NVARCHAR(50) NULL
);

-- Performance strategies and who may work on them (perf ConfirmOperaterStratagemAction).
CREATE TABLE perf_stratagem (
  sequence_no INT NOT NULL PRIMARY KEY,
  comp_code NVARCHAR(20) NOT NULL,
  stratagem_year VARCHAR(4) NULL,
  current_month VARCHAR(2) NULL,
  state_flag VARCHAR(20) NULL,
  stratagem_name NVARCHAR(100) NULL,
  is_dummy INT NOT NULL DEFAULT 0
);

CREATE TABLE perf_stratagem_purview (
  user_code NVARCHAR(40) NOT NULL,
  stratagem_sequence_no INT NOT NULL,
  is_current INT NOT NULL DEFAULT 0
);
