-- Data-sync configs and the consistency check and repair record of each (the data-sync monitor).
create table if not exists t_dts_datasyncconfig (fid bigint primary key, fentitynumber varchar(100), fbusinesstype varchar(50), fdestinationtype varchar(50), fregion varchar(200), fenable char(1), fmappingrule clob);
create table if not exists t_dts_check_record (fid bigint primary key, fdts_config_id bigint, fcheck_result varchar(2000), fstatus int, fcheck_time timestamp);
