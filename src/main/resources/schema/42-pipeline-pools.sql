-- Part D (second round): the columns and table the pool and file jobs of
-- com.telrevia.hcriris.pipeline read and write (GshuttleRsyncMaker, JSEditChecker, InterpolateTemps).

alter table voevents add column if not exists js_aws_fixed boolean default false;

-- obs folders whose temperatures were filled by InterpolateTemps; one row a folder
create table if not exists missing_temp_list (
  path text primary key
);
