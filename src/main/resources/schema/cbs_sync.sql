-- Entity sync and table sync configs.
create table if not exists t_cbs_entitysyncconfig (fid bigint primary key, fentitynumber varchar(100), fsyncstatus varchar(20), ferrormsg varchar(2000), ftargetroute varchar(100), fenable char(1), fretrycount int);
create table if not exists t_cbs_tablesyncconfig (fid bigint primary key, ftable varchar(100), fsyncstatus varchar(20), ftargetroute varchar(100), fsourceroute varchar(100), ftargettype varchar(20), fdatasource varchar(20), fcreatetime timestamp, fupdatetime timestamp, fretrycount int, ferrormsg varchar(2000), ftaskid varchar(100));
