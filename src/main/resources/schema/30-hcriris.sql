-- Part C: what the IRIS operations jobs (hcriris) read and write. Tables other parts also use
-- get their columns through "add column if not exists".

-- HCR events
alter table voevents add column if not exists role text;
alter table voevents add column if not exists instrument text;
alter table voevents add column if not exists "startTime" timestamp;
alter table voevents add column if not exists "stopTime" timestamp;
alter table voevents add column if not exists "xCen" double precision;
alter table voevents add column if not exists "yCen" double precision;
alter table voevents add column if not exists "xFov" double precision;
alter table voevents add column if not exists "yFov" double precision;
alter table voevents add column if not exists roll_angle double precision;
alter table voevents add column if not exists rotation_tracking boolean default false;
alter table voevents add column if not exists raster_fovx double precision;
alter table voevents add column if not exists raster_fovy double precision;
alter table voevents add column if not exists sji_fovx double precision;
alter table voevents add column if not exists sji_fovy double precision;
alter table voevents add column if not exists expires timestamp;
alter table voevents add column if not exists cadences text;
alter table voevents add column if not exists "minCadence" double precision;
alter table voevents add column if not exists "maxCadence" double precision;
alter table voevents add column if not exists iris_processed boolean default false;
alter table voevents add column if not exists timeline_gif_url text;
alter table voevents add column if not exists timeline_tim_url text;
alter table voevents add column if not exists hpc_geom geometry;
alter table voevents add column if not exists hpc_geom_inner geometry;
alter table voevents add column if not exists hpc_coord geometry;
alter table voevents add column if not exists hcr_crosschecked boolean default false;
alter table voevents add column if not exists her_overlap_checked boolean default false;
alter table voevents add column if not exists her_events_geom_basic text;
alter table voevents add column if not exists her_events_geom_onecenter text;
alter table voevents add column if not exists her_events_geom_bothcenter text;

create table if not exists params (
  "paramId" serial primary key
);
alter table params add column if not exists "eventKey" integer;
alter table params add column if not exists "groupId" integer;
alter table params add column if not exists "paramName" text;
alter table params add column if not exists "paramValue" text;

create table if not exists groups_new (
  group_id serial primary key
);
alter table groups_new add column if not exists event_key integer;
alter table groups_new add column if not exists group_name text;
alter table groups_new add column if not exists start_time timestamp;
alter table groups_new add column if not exists stop_time timestamp;
alter table groups_new add column if not exists xcen double precision;
alter table groups_new add column if not exists ycen double precision;
alter table groups_new add column if not exists fovx double precision;
alter table groups_new add column if not exists fovy double precision;

create table if not exists citations (
  "eventKey" integer
);
alter table citations add column if not exists "citeType" integer;
alter table citations add column if not exists "citedVOEventId" text;
alter table citations add column if not exists "citingVOEventId" text;
alter table citations add column if not exists description text;

-- correlation edges (EdgeTable)
create table if not exists overlap_obs (
  eventkey_1 integer
);
alter table overlap_obs add column if not exists eventkey_2 integer;
alter table overlap_obs add column if not exists ivorn_1 text;
alter table overlap_obs add column if not exists ivorn_2 text;
alter table overlap_obs add column if not exists instrument_1 text;
alter table overlap_obs add column if not exists instrument_2 text;
alter table overlap_obs add column if not exists score_alpha double precision;
alter table overlap_obs add column if not exists t_overlap_1 double precision;
alter table overlap_obs add column if not exists t_overlap_2 double precision;
alter table overlap_obs add column if not exists sp_overlap_1 double precision;
alter table overlap_obs add column if not exists sp_overlap_2 double precision;
alter table overlap_obs add column if not exists overlap_product_made boolean default false;

create table if not exists overlap_her_obs (
  id_her integer
);
alter table overlap_her_obs add column if not exists eventkey_hcr integer;
alter table overlap_her_obs add column if not exists ivorn_her text;
alter table overlap_her_obs add column if not exists ivorn_hcr text;
alter table overlap_her_obs add column if not exists event_type_her text;
alter table overlap_her_obs add column if not exists instrument_hcr text;
alter table overlap_her_obs add column if not exists score_alpha double precision;

-- HER events the HER-HCR edges read
alter table voevents_general add column if not exists active boolean;
alter table voevents_general add column if not exists kb_archivid text;
alter table voevents_general add column if not exists event_type text;
alter table voevents_general add column if not exists event_starttime timestamp;
alter table voevents_general add column if not exists event_endtime timestamp;
alter table voevents_general add column if not exists event_expires timestamp;
alter table voevents_general add column if not exists sum_overlap_scores double precision;
alter table voevents_general add column if not exists hpc_coord geometry;
alter table voevents_general add column if not exists hpc_geom geometry;

-- solar p, b0 (degrees) and radius (arcsec) by time
create table if not exists pbzeror (
  date timestamp,
  p double precision,
  bzero double precision,
  r double precision
);

-- AWS sync bookkeeping (AWSAnalyze, IRISAWSSync)
alter table voevents add column if not exists iris_obsshort text;
alter table voevents add column if not exists aws_sync_started boolean default false;
alter table voevents add column if not exists aws_sync_done boolean default false;
create table if not exists cleaned_parent_urls (
  bw_gif_done text
);
create table if not exists cleaned_parent_urls_bcd (
  gif_done text
);
