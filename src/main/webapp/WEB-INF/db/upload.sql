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
