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

-- planned-pointing images of IRIS predictions (MakePointingImages, CleanPointingImages)
alter table voevents add column if not exists pointing_cont text;
alter table voevents add column if not exists pointing_94 text;
alter table voevents add column if not exists pointing_171 text;
alter table voevents add column if not exists pointing_193 text;
alter table voevents add column if not exists pointing_304 text;
alter table voevents add column if not exists pointing_1600 text;
alter table voevents add column if not exists pointing_4500 text;
alter table voevents add column if not exists pointing_blos text;

-- stored URLs IRISAWSSync.doUrlChange rewrites between the data_telrevia and data trees
alter table voevents add column if not exists url_xrt_cubes text;
alter table voevents add column if not exists martinxrt_compurl text;
alter table groups_new add column if not exists url_context text;
alter table groups_new add column if not exists url_context_thumb text;
alter table groups_new add column if not exists url_gifanim text;
alter table groups_new add column if not exists url_javascript text;
alter table groups_new add column if not exists url_micon text;
alter table groups_new add column if not exists url_mparent text;
alter table groups_new add column if not exists url_mpeg text;
alter table groups_new add column if not exists url_mthumb text;
alter table groups_new add column if not exists url_thumb text;
alter table groups_new add column if not exists url_flash text;
alter table groups_new add column if not exists url_mp4 text;
alter table groups_new add column if not exists url_mp4_mgiihk text;
alter table groups_new add column if not exists url_thumb_mgiihk text;
alter table groups_new add column if not exists url_thumb_mgiihk_animated text;
alter table groupless_params add column if not exists param_id serial;
alter table voevents_references add column if not exists reference_id serial;

-- SDO cutout links of IRIS observations (AddJobidToVOE, IrisDBUpdater)
alter table voevents add column if not exists has_sdo_voe boolean default false;

-- published SST level3 data of IRIS observations (SSTPublisher, IRISAWSSync, IRISDataCompManage)
create table if not exists iris_with_published_sst (
  iris_obsshort text primary key
);
alter table voevents add column if not exists sst_compstarted boolean default false;
alter table voevents add column if not exists iris_nrt_compressed boolean default false;
alter table groups_new add column if not exists comp_data_url text;

-- plan/observation matching checks (CheckMatchedPlanningEvents)
create table if not exists irisplans_without_data (
  ivorn text
);
create table if not exists cutout_movieonly_parent_urls (
  parent_url text
);
alter table voevents add column if not exists obswheel1 bigint;
-- guide telescope offsets by date (x, y)
create table if not exists gt_offset_table (
  date timestamp,
  gt_x integer,
  gt_y integer
);

-- limb scans: numbering 1..40 by obsshort, and the final level2 obsshort (also IrisDBUpdater)
create table if not exists obsshorts_for_limb_scan_numbering (
  obsshort text,
  number integer,
  final_l2_obsshort text
);
alter table voevents add column if not exists default_hide_limb_scan boolean default false;

-- compression queues and their results (IRISDataCompManage)
alter table voevents add column if not exists iris_compressionstarted boolean default false;
alter table voevents add column if not exists iris_fuv12_headerfixed boolean default false;
alter table voevents add column if not exists martinsot_compstarted boolean default false;
alter table voevents add column if not exists martinsot_compsize_mb double precision;
alter table voevents add column if not exists martinsot_logdate timestamp;
alter table voevents add column if not exists martinaia_compstarted boolean default false;
alter table voevents add column if not exists martinaia_compsize_mb double precision;
alter table voevents add column if not exists martinaia_logdate timestamp;
alter table voevents add column if not exists martinaia_cubedate timestamp;
alter table voevents add column if not exists martinaia_fitsdone timestamp;
alter table voevents add column if not exists martinaia_numcubes integer;
alter table voevents add column if not exists martinaia_jobid_used text;
alter table voevents add column if not exists martinsp_compstarted boolean default false;
alter table voevents add column if not exists martinsp_compsize_mb double precision;
alter table voevents add column if not exists martinsp_logdate timestamp;
alter table voevents add column if not exists martinxrt_compstarted boolean default false;
alter table voevents add column if not exists martinxrt_compsize_mb double precision;
alter table voevents add column if not exists martinxrt_logdate timestamp;
alter table voevents add column if not exists philsp_compsize_mb double precision;
alter table voevents add column if not exists philsp_logdate timestamp;
alter table voevents add column if not exists philsp_movieurl_mp4 text;
alter table voevents add column if not exists philsp_imageurl text;
alter table voevents add column if not exists movies_tarsize_mb double precision;
alter table voevents add column if not exists sst_compsize_mb double precision;
alter table voevents add column if not exists sst_compurl text;
alter table voevents add column if not exists sst_folder text;
alter table voevents add column if not exists sot_corr_gap boolean;
create table if not exists wwwaia_not_xsan (
  parent_url text
);
create table if not exists sp_used_in_iris_cube (
  parent_url text
);
create table if not exists iris_aia_ignorecube_quality (
  iris_obsshort text primary key
);
