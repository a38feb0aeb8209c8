ava_datasource.Sales.SalesDS.main=db-reporting
