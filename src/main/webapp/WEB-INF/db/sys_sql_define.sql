-- SQL definitions loaded from WEB-INF/viewhigh/{sql,dict,cbcssql,cbcsdict}[_customer] by
-- LoadSqlDefineTask: one sys_sql_define row a definition, its SQL text in sys_sql_define_data
-- parts joined in idx order.
CREATE TABLE sys_sql_define (
    sid INT NOT NULL PRIMARY KEY,
    name NVARCHAR(255) NOT NULL,
    file_name NVARCHAR(500),
    attributes NVARCHAR(4000),
    lmt BIGINT
);

CREATE TABLE sys_sql_define_data (
    sid INT NOT NULL,
    idx INT NOT NULL,
    data NVARCHAR(4000),
    PRIMARY KEY (sid, idx)
);
