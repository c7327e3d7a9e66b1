-- Tables the generic jobs' Java code names.

-- SelecActionForReport, SelectHTMLActionForReport: the list SQL of a report parameter.
CREATE TABLE acct_def_para_data (
    para_code NVARCHAR(50) NOT NULL PRIMARY KEY,
    table_sql NVARCHAR(4000)
);

-- MyCollectionServlet: a user's "my collection" links of a unit, account set and module.
CREATE TABLE mycollection (
    id INT IDENTITY(1,1) NOT NULL PRIMARY KEY,
    fullname NVARCHAR(200),
    name NVARCHAR(100),
    url NVARCHAR(500),
    imagename NVARCHAR(100),
    comp_code NVARCHAR(20),
    copy_code NVARCHAR(20),
    spanid NVARCHAR(100),
    userid NVARCHAR(50),
    modulename NVARCHAR(50)
);
