-- Stand-in for the host platform's operation-log table (t_log_operate, on the log route): one
-- row per operation-log entry, written by LogServiceHelper.
create table if not exists t_log_operate (fid bigint auto_increment primary key, fuserid bigint, forgid bigint, fformid varchar(100), fentitynumber varchar(100), fopname varchar(100), fopdesc varchar(2000), fbillno varchar(200), fdescresid varchar(200), fdescargs varchar(2000), foptime timestamp);
