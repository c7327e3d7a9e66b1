-- Permission items of the menu files (PermsUtil.initPerms); the row with modu '_MENU_FILE_LMT_'
-- keeps the newest menu file time, so the items are rebuilt only after a menu file changes.
CREATE TABLE sys_perm (
  perm_id nvarchar(100) NOT NULL,
  perm_name nvarchar(200) NULL,
  modu nvarchar(200) NOT NULL,
  PRIMARY KEY (perm_id, modu)
);
