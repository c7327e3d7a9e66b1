-- H2 stand-in for the SQL Server procedure sysDynamicMenu_actions (see DynamicMenuProcedures).
CREATE ALIAS sysDynamicMenu_actions FOR "com.welvitix.stubs.h2.DynamicMenuProcedures.actions";
