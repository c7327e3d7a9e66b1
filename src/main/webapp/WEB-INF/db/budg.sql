-- Budget, equipment and vendor jobs: the tables and columns their Java code reads
-- and writes.

-- Budget item documents (budg/plan/edit/special, budg/perform/special/doc); files under upload/budg
CREATE TABLE budg_item (
  budg_item_code varchar(50) NOT NULL
);
CREATE TABLE budg_dept (
  budg_item_code varchar(50) NOT NULL
);
CREATE TABLE budg_item_elec_doc (
  elec_doc_id int IDENTITY(1,1) NOT NULL PRIMARY KEY,
  budg_item_code varchar(50) NOT NULL,
  show_name nvarchar(200) NOT NULL,
  elec_doc_name nvarchar(200) NOT NULL
);

-- Report validation (ReportValidate): check results of the deployment's check procedures
CREATE TABLE budg_data_check_detail (
  acct_year varchar(4) NOT NULL,
  acct_month varchar(2) NOT NULL,
  budg_item varchar(50) NOT NULL,
  comp_code varchar(20) NOT NULL,
  copy_code varchar(20) NOT NULL,
  check_status int NOT NULL DEFAULT 0
);

-- Budget data receive (GetReportAction.indexToDB): log of received packages
CREATE TABLE budg_subt_operalog (
  acct_year varchar(4),
  comp_code varchar(20),
  opera_date datetime,
  opera_code varchar(50),
  subt_type varchar(20),
  subt_file_name nvarchar(200),
  memo nvarchar(2000)
);

-- Data transfer (hbos/trans/RemoteDB): the remote database of module 12
CREATE TABLE sys_mod_link (
  mod_code varchar(20) NOT NULL,
  ip_address varchar(50),
  data_base varchar(100),
  user_code varchar(50),
  [password] varchar(100),
  is_confirm int NOT NULL DEFAULT 0
);

-- Equipment (hbos/equi): inbound documents, equipment, accessories, electronic documents,
-- contracts; files under upload/equi
CREATE TABLE equi_in (
  equi_in_doc_no varchar(50) NOT NULL
);
CREATE TABLE equi_in_detail (
  equi_in_doc_no varchar(50) NOT NULL,
  in_seq_no int NOT NULL
);
CREATE TABLE equi_message (
  equi_stor_no varchar(50) NOT NULL,
  equi_in_doc_no varchar(50),
  in_seq_no int,
  equi_pic nvarchar(200)
);
CREATE TABLE equi_appe_message (
  appe_id int IDENTITY(1,1) NOT NULL PRIMARY KEY,
  equi_stor_no varchar(50) NOT NULL,
  appe_code nvarchar(100),
  appe_model nvarchar(100),
  appe_trademark nvarchar(100),
  appe_unit nvarchar(20),
  made_nation nvarchar(100),
  product_name nvarchar(100),
  amount varchar(20),
  appe_pic nvarchar(200),
  state varchar(1)
);
CREATE TABLE equi_elec_doc (
  elec_doc_id int IDENTITY(1,1) NOT NULL PRIMARY KEY,
  equi_stor_no varchar(50) NOT NULL,
  file_kind_no varchar(20),
  show_name nvarchar(200),
  elec_doc_name nvarchar(200)
);
CREATE TABLE equi_import_message (
  equi_stor_no varchar(50) NOT NULL
);
CREATE TABLE equi_money_resource (
  equi_stor_no varchar(50) NOT NULL
);
CREATE TABLE equi_file_doc (
  doc_id int IDENTITY(1,1) NOT NULL PRIMARY KEY,
  file_no varchar(50) NOT NULL,
  file_kind_no varchar(20),
  show_name nvarchar(200),
  elec_doc_name nvarchar(200),
  is_elec_doc varchar(1),
  prin_emp varchar(50),
  dept_code varchar(50),
  at_loca nvarchar(200)
);
CREATE TABLE equi_contract_file (
  contract_no varchar(50) NOT NULL,
  show_name nvarchar(200) NOT NULL,
  file_name nvarchar(200) NOT NULL
);

-- Vendor bid documents (hbos/ven/ipb/proj/UploadFile); files under upload/ven
CREATE TABLE ven_ipb (
  ven_ipb_code varchar(50) NOT NULL,
  ven_ipb_name nvarchar(200),
  ven_ipb_type_code varchar(20),
  ipb_date varchar(10),
  ipb_type varchar(20),
  emp_code varchar(50),
  dbegin varchar(10),
  dend varchar(10),
  ipb_file nvarchar(200)
);
