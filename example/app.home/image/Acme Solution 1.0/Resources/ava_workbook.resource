ava_workbook.Sales.Overview.tabbed=true
