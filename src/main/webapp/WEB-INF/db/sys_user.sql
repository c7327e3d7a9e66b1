-- Users of the program (SQL definitions login, update_passwd, module, DBTime_AcctYear; sys/privs).
-- password holds Encrypt.Md5 of the password; is_admin '1' = administrator (no permission check),
-- is_lock '1' = locked; data_type/def_type: the user's data type and default type (login answers 5
-- when neither is set and def_type is '3').
CREATE TABLE sys_user (
  user_id INT NOT NULL PRIMARY KEY,
  user_code VARCHAR(50) NOT NULL UNIQUE,
  user_name NVARCHAR(100) NULL,
  password VARCHAR(64) NULL,
  group_id INT NULL,
  super_id VARCHAR(50) NULL,
  emp_id VARCHAR(50) NULL,
  is_admin CHAR(1) NOT NULL DEFAULT '0',
  is_lock CHAR(1) NOT NULL DEFAULT '0',
  data_type VARCHAR(20) NULL,
  def_type VARCHAR(20) NOT NULL DEFAULT '',
  comp_code VARCHAR(20) NULL,
  copy_code VARCHAR(20) NULL
);
-- The first account of a new installation: user admin, password admin (change it after the first login).
INSERT INTO sys_user (user_id, user_code, user_name, password, is_admin) VALUES (1, 'admin', N'系统管理员', '21232f297a57a5a743894a0e4a801fc3', '1');

-- User groups and the permissions of users and groups: perm_id is a perm name of a menu file, modu
-- the module name (SysMap), comp_code/copy_code null for permissions that hold for every unit/copy.
CREATE TABLE sys_group (
  group_id INT NOT NULL PRIMARY KEY,
  group_code VARCHAR(50) NOT NULL UNIQUE,
  group_name NVARCHAR(100) NULL
);
CREATE TABLE sys_user_perm (
  user_id INT NOT NULL,
  perm_id NVARCHAR(100) NOT NULL,
  modu NVARCHAR(50) NOT NULL,
  comp_code VARCHAR(20) NULL,
  copy_code VARCHAR(20) NULL
);
CREATE TABLE sys_group_perm (
  group_id INT NOT NULL,
  perm_id NVARCHAR(100) NOT NULL,
  modu NVARCHAR(50) NOT NULL,
  comp_code VARCHAR(20) NULL,
  copy_code VARCHAR(20) NULL
);

-- Units, their account sets (copies; copy_type: the set's type, PermsUtil) and the years of a copy
-- (DBTime_AcctYear, sys/copy, SoftwareUpdater).
CREATE TABLE sys_company (
  comp_code VARCHAR(20) NOT NULL PRIMARY KEY,
  comp_name NVARCHAR(100) NOT NULL
);
CREATE TABLE sys_copy (
  comp_code VARCHAR(20) NOT NULL,
  copy_code VARCHAR(20) NOT NULL,
  copy_name NVARCHAR(100) NOT NULL,
  co_code VARCHAR(20) NULL,
  copy_type INT NULL,
  PRIMARY KEY (comp_code, copy_code)
);
CREATE TABLE acct_year (
  comp_code VARCHAR(20) NOT NULL,
  copy_code VARCHAR(20) NOT NULL,
  acct_year VARCHAR(4) NOT NULL,
  begin_date VARCHAR(10) NOT NULL,
  end_date VARCHAR(10) NOT NULL,
  PRIMARY KEY (comp_code, copy_code, acct_year)
);

-- System log (globalRecordSysLog writes the module switches; syssyslogman_select exports) and
-- vendor log (sysDictsUnitinfoVenLog_select exports).
CREATE TABLE sys_log (
  log_id INT IDENTITY(1,1) NOT NULL PRIMARY KEY,
  user_id INT NULL,
  mach_name VARCHAR(100) NULL,
  sys_mod VARCHAR(50) NULL,
  sys_fun NVARCHAR(100) NULL,
  comp_code VARCHAR(20) NULL,
  copy_code VARCHAR(20) NULL,
  oper_time DATETIME NOT NULL,
  contents NVARCHAR(4000) NULL
);
CREATE TABLE sys_ven_log (
  log_id INT IDENTITY(1,1) NOT NULL PRIMARY KEY,
  user_code VARCHAR(50) NULL,
  comp_code VARCHAR(20) NULL,
  copy_code VARCHAR(20) NULL,
  oper_type NVARCHAR(50) NULL,
  ven_info NVARCHAR(500) NULL,
  oper_time DATETIME NOT NULL
);

-- Auxiliary items (AdditiveItemsAction): the items defined per unit and type (item_index n names the
-- column item<n> of sys_additive_items), and the values of each item code.
CREATE TABLE sys_additive_define (
  comp_code NVARCHAR(20) NOT NULL,
  additive_type NVARCHAR(20) NOT NULL,
  item_index INT NOT NULL,
  item_name NVARCHAR(100) NOT NULL,
  item_type NVARCHAR(20) NULL,
  temp_index INT NULL,
  PRIMARY KEY (comp_code, additive_type, item_index)
);
CREATE TABLE sys_additive_items (
  comp_code NVARCHAR(20) NOT NULL,
  additive_type NVARCHAR(20) NOT NULL,
  item_code NVARCHAR(50) NOT NULL,
  item1 NVARCHAR(200) NULL, item2 NVARCHAR(200) NULL, item3 NVARCHAR(200) NULL, item4 NVARCHAR(200) NULL,
  item5 NVARCHAR(200) NULL, item6 NVARCHAR(200) NULL, item7 NVARCHAR(200) NULL, item8 NVARCHAR(200) NULL,
  item9 NVARCHAR(200) NULL, item10 NVARCHAR(200) NULL,
  PRIMARY KEY (comp_code, additive_type, item_code)
);

-- Installed versions (SoftwareUpdaterDao): one row per applied update package; ver_disp is the
-- version as the package names it ("2.0.0.002"), version the same without dots.
CREATE TABLE sys_db_version (
  version VARCHAR(50) NOT NULL,
  update_time NVARCHAR(100) NULL,
  ver_desc NVARCHAR(200) NULL,
  ver_disp VARCHAR(50) NOT NULL
);
