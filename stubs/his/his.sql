-- Stand-in for the hospital information system (HIS) database that the outpatient receipt services
-- read (bean hisDataSource under the Spring profile "standin"): H2 tables with the columns of the
-- HIS views they select from. Run at every connection (H2 INIT), so each statement is idempotent.
CREATE SCHEMA IF NOT EXISTS YYGL;
CREATE TABLE IF NOT EXISTS YYGL.V_OUTP_ACCT_MASTER (
  ACCT_NO varchar(30) NOT NULL,
  OPERATOR_NO varchar(20),
  ACCT_DATE timestamp,
  TALLY_DATE timestamp,
  MIN_RCPT_NO varchar(30),
  MAX_RCPT_NO varchar(30),
  RCPTS_NUM int,
  FREE_NUM int,
  REFUND_NUM int,
  REFUND_CHARGES decimal(18,2),
  TOTAL_COSTS decimal(18,2),
  TOTAL_CHARGES decimal(18,2)
);
CREATE TABLE IF NOT EXISTS YYGL.V_OUTP_ACCT_DETAIL (ACCT_NO varchar(30) NOT NULL, FEE_CLASS varchar(20), COSTS decimal(18,2), CHARGES decimal(18,2));
CREATE TABLE IF NOT EXISTS YYGL.V_OUTP_ACCT_MONEY (ACCT_NO varchar(30) NOT NULL, MONEY_TYPE varchar(20), INCOME_AMOUNT decimal(18,2));
CREATE TABLE IF NOT EXISTS YYGL.V_DW_GG_RY (RYBM varchar(20) NOT NULL, XM varchar(50));
CREATE TABLE IF NOT EXISTS YYGL.V_OUTP_RCPT_FEE_DICT (
  SERIAL_NO int NOT NULL,
  FEE_CLASS_CODE varchar(20) NOT NULL,
  FEE_CLASS_NAME varchar(50),
  INPUT_CODE varchar(20),
  INPUT_CODE_WB varchar(20)
);
