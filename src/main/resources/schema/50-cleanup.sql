-- Part E: clean-up and ground-schedule jobs (com.telrevia.cleanup, hcriris.fdtcheck).
-- Tables these jobs keep, and the columns they read of tables other parts also use.

-- HCR observations and cutout events
alter table voevents add column if not exists iris_processed boolean;
alter table voevents add column if not exists iris_martinaia_mpfourlinked integer;

-- HER events (SWPC flares, migration export)
alter table voevents_general add column if not exists event_c1error double precision;
alter table voevents_general add column if not exists event_c2error double precision;

alter table voevents_fl add column if not exists event_peaktime timestamp;

alter table voevents_references add column if not exists date timestamp;

-- IRIS-AIA cutout jobs
alter table iris_aia_cutouts add column if not exists irisaia_cutout_level2_doneat timestamp;

-- SSW service cutout bookkeeping
create table if not exists ssw_cutout_retries (
  jobid text primary key,
  numtries integer,
  orig_contents text
);

-- jobids whose cutout output was checked good, with the newest write in their www folder
create table if not exists good_cutouts_track_table (
  jobid text primary key,
  www_lastwrite timestamp
);

create table if not exists ssw_cutout_partial_goodenough (
  jobid text primary key
);

create table if not exists ssw_cutout_ignorebad (
  jobid text primary key
);

-- latest-events movie clean-up, one row per old request
create table if not exists sswle_cleanup_table (
  ivorn text,
  current_jobid text,
  shouldbe_jobid text,
  good_already boolean,
  good_after_fix boolean,
  bad_wrong_movieparams boolean,
  bad_not_xsan boolean
);

-- every IRIS obsshort seen under prep
create table if not exists all_ever_seen_obsshorts (
  iris_obsshort text primary key
);
