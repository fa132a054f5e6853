-- Part E: clean-up and ground-schedule jobs (com.telrevia.cleanup, hcriris.fdtcheck).
-- Tables these jobs keep, and the columns they read of tables other parts also use.

-- HCR observations and cutout events
alter table voevents add column if not exists role text;
alter table voevents add column if not exists instrument text;
alter table voevents add column if not exists goal text;
alter table voevents add column if not exists purpose text;
alter table voevents add column if not exists "obsTitle" text;
alter table voevents add column if not exists "parentUrl" text;
alter table voevents add column if not exists date timestamp;
alter table voevents add column if not exists expires timestamp;
alter table voevents add column if not exists "startTime" timestamp;
alter table voevents add column if not exists "stopTime" timestamp;
alter table voevents add column if not exists sdo_ssw_jobid text;
alter table voevents add column if not exists iris_obsshort text;
alter table voevents add column if not exists iris_processed boolean;
alter table voevents add column if not exists iris_datalinked boolean;
alter table voevents add column if not exists iris_prep_version text;
alter table voevents add column if not exists iris_martinaia_mpfourlinked integer;
alter table voevents add column if not exists martinaia_logdate timestamp;
alter table voevents add column if not exists obswheel10 bigint;
alter table voevents add column if not exists movies_tarstarted boolean;
alter table voevents add column if not exists movies_tarurl text;

-- HER events (SWPC flares, migration export)
alter table voevents_general add column if not exists kb_archivid text;
alter table voevents_general add column if not exists xml_source text;
alter table voevents_general add column if not exists revision integer;
alter table voevents_general add column if not exists frm_name text;
alter table voevents_general add column if not exists active boolean;
alter table voevents_general add column if not exists event_starttime timestamp;
alter table voevents_general add column if not exists event_endtime timestamp;
alter table voevents_general add column if not exists event_coordsys text;
alter table voevents_general add column if not exists event_coord1 double precision;
alter table voevents_general add column if not exists event_coord2 double precision;
alter table voevents_general add column if not exists event_c1error double precision;
alter table voevents_general add column if not exists event_c2error double precision;
alter table voevents_general add column if not exists ar_noaanum integer;

alter table voevents_fl add column if not exists event_peaktime timestamp;
alter table voevents_fl add column if not exists fl_goescls text;

alter table voevents_references add column if not exists reference_name text;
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
