-- Menu entries added to the menu files per unit and account set (CustomMenu.insertMenuNode, SQL
-- definition sysdynamicmenu_nodes); the perms that name a class are registered at start
-- (procedure sysDynamicMenu_actions, ActionServlet.initActionConfigs).
CREATE TABLE sys_dynamic_menu (
  comp_code varchar(20) NOT NULL,
  copy_code varchar(20) NOT NULL,
  menu_name nvarchar(100) NOT NULL,
  menu_path nvarchar(200) NOT NULL,
  page_src nvarchar(200) NOT NULL DEFAULT '',
  before_name nvarchar(100) NOT NULL DEFAULT '',
  perm_desc nvarchar(200) NOT NULL DEFAULT '',
  perm_name varchar(100) NOT NULL,
  perm_type varchar(200) NOT NULL DEFAULT ''
);
