-- Stand-in for the data-sync engine's own stores (the engine is not rebuilt; tests write what it
-- would have written): the last sync status of each config, sync exceptions, the sync log, and the
-- documents written to each destination.
create table if not exists t_dts_status (fentitynumber varchar(100), fdestinationtype varchar(50), fregion varchar(100), fbusinesstype varchar(50), fstatus varchar(50), ftime timestamp);
create table if not exists t_dts_exception (faccountid varchar(50), fentitynumber varchar(100), fdestinationtype varchar(50), fregion varchar(100), fbusinesstype varchar(50), fexception varchar(2000), ftime timestamp);
create table if not exists t_dts_log (fentitynumber varchar(100), fdestinationtype varchar(50), fbusinesstype varchar(50), flogtype varchar(50), foptype varchar(50), fcount int, fstatus varchar(50), fexception varchar(2000), ftime timestamp);
create table if not exists t_dts_destination_doc (fdestinationtype varchar(50), fregion varchar(100), fentitynumber varchar(100), fpk varchar(100));
