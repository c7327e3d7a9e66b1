-- The generic-job tests' own table (their SQL definitions in viewhigh/sql/test-gen.xml read it).
CREATE TABLE gen_item (code varchar(20) PRIMARY KEY, name nvarchar(50), emp varchar(20), comp varchar(20), copy varchar(20), yr varchar(4));
