-- H2 stand-in for the SQL Server procedures work_flow_template_save and work_example_fillForm
-- (com.welvitix.stubs.h2.RepProcedures).
CREATE ALIAS work_flow_template_save FOR 'com.welvitix.stubs.h2.RepProcedures.templateSave';
CREATE ALIAS work_example_fillForm FOR 'com.welvitix.stubs.h2.RepProcedures.fillForm';
