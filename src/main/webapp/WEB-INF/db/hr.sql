CREATE TABLE sys_hr_table_kind (
  table_kind_id varchar(40) NOT NULL PRIMARY KEY,
  table_kind_name nvarchar(100),
  table_kind_index int
);

CREATE TABLE sys_hr_table_content (
  table_id varchar(60) NOT NULL PRIMARY KEY,
  table_name nvarchar(100),
  table_kind_id varchar(40),
  table_index int,
  orderby varchar(200)
);

CREATE TABLE sys_hr_table_structure (
  table_id varchar(60) NOT NULL,
  field_id varchar(60) NOT NULL,
  field_name nvarchar(100),
  field_kind nvarchar(20),
  field_length int,
  code_id varchar(60),
  field_index int,
  PRIMARY KEY (table_id, field_id)
);

CREATE TABLE sys_hr_user_table (
  user_id varchar(40) NOT NULL,
  comp_code varchar(20),
  copy_code varchar(20),
  table_id varchar(60) NOT NULL,
  find_flag int
);

CREATE TABLE sys_hr_user_group_table (
  group_id varchar(40) NOT NULL,
  comp_code varchar(20),
  copy_code varchar(20),
  table_id varchar(60) NOT NULL,
  find_flag int
);

CREATE TABLE sys_hr_user_field (
  user_id varchar(40) NOT NULL,
  comp_code varchar(20),
  copy_code varchar(20),
  table_id varchar(60) NOT NULL,
  field_id varchar(60) NOT NULL,
  find_flag int
);

CREATE TABLE sys_hr_user_group_field (
  group_id varchar(40) NOT NULL,
  comp_code varchar(20),
  copy_code varchar(20),
  table_id varchar(60) NOT NULL,
  field_id varchar(60) NOT NULL,
  find_flag int
);

CREATE TABLE sys_hr_user_common_cond (
  cond_id varchar(40) NOT NULL PRIMARY KEY,
  user_id varchar(40),
  cond_title nvarchar(100),
  cond_desc nvarchar(500),
  cond_list nvarchar(2000),
  cond nvarchar(2000)
);

CREATE TABLE sys_user_group (
  group_id varchar(40) NOT NULL,
  user_id varchar(40) NOT NULL
);

CREATE TABLE sys_table (
  table_id varchar(60) NOT NULL PRIMARY KEY,
  hr_kind_id varchar(40),
  code_field varchar(60),
  name_field varchar(60),
  hr_code_memo nvarchar(4000),
  hr_code_rule varchar(100),
  hr_code_level int,
  table_level int
);

CREATE TABLE sys_emp_duty (
  dutyid int IDENTITY(1,1) NOT NULL PRIMARY KEY,
  duty_code varchar(40) NOT NULL,
  comp_code varchar(20) NOT NULL,
  duty_name nvarchar(100),
  duty_level int,
  duty_desc nvarchar(500),
  spell varchar(100),
  is_last int,
  is_stop int
);

CREATE TABLE slry_time_item (
  uid varchar(40) NOT NULL,
  cid varchar(40),
  item_name nvarchar(100),
  item_code varchar(40),
  comp_code varchar(20),
  copy_code varchar(20),
  acct_year varchar(4)
);

CREATE TABLE hr_title_tar_dict (
  tar_code varchar(40) NOT NULL,
  tar_name nvarchar(100),
  data_dict varchar(60),
  comp_code varchar(20),
  copy_code varchar(20),
  acct_year varchar(4)
);

CREATE TABLE hr_data_unique (
  unique_id varchar(40) NOT NULL,
  table_id varchar(60) NOT NULL,
  field_id varchar(60) NOT NULL,
  unique_desc nvarchar(200),
  is_comp int,
  is_copy int,
  comp_code varchar(20),
  user_id varchar(40)
);

CREATE TABLE hr_salary_fun (
  comp_code varchar(20) NOT NULL,
  copy_code varchar(20) NOT NULL,
  acct_year varchar(4) NOT NULL,
  table_id varchar(60) NOT NULL,
  kind_id int NOT NULL,
  fun_index int,
  fun_formula nvarchar(4000),
  fun_desc nvarchar(500),
  fun_cond nvarchar(2000),
  fun_cond_list nvarchar(500)
);

CREATE TABLE hr_slr_change (
  rid int IDENTITY(1,1) NOT NULL PRIMARY KEY,
  empid varchar(40) NOT NULL,
  comp_code varchar(20) NOT NULL,
  copy_code varchar(20) NOT NULL,
  change_reason varchar(20),
  deal_date varchar(10),
  slry_bdate varchar(10),
  dutylevel varchar(20),
  evaluate_year varchar(4),
  is_lock int
);

CREATE TABLE hr_emp_evaluate (
  empid varchar(40) NOT NULL,
  evaluate_year varchar(4) NOT NULL,
  evaluate nvarchar(40)
);
