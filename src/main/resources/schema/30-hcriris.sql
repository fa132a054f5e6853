-- Part C: what the IRIS operations jobs (hcriris) read and write. Tables other parts also use
-- get their columns through "add column if not exists".

-- HCR events
alter table voevents add column if not exists rotation_tracking boolean default false;
alter table voevents add column if not exists raster_fovx double precision;
alter table voevents add column if not exists raster_fovy double precision;
alter table voevents add column if not exists sji_fovx double precision;
alter table voevents add column if not exists sji_fovy double precision;

create table if not exists params (
  "paramId" serial primary key
);

create table if not exists groups_new (
  group_id serial primary key
);

create table if not exists citations (
  "eventKey" integer
);

-- correlation edges (EdgeTable)
create table if not exists overlap_obs (
  eventkey_1 integer
);
alter table overlap_obs add column if not exists overlap_product_made boolean default false;

create table if not exists overlap_her_obs (
  id_her integer
);

-- HER events the HER-HCR edges read

-- solar p, b0 (degrees) and radius (arcsec) by time
create table if not exists pbzeror (
  date timestamp,
  p double precision,
  bzero double precision,
  r double precision
);

-- AWS sync bookkeeping (AWSAnalyze, IRISAWSSync)
alter table voevents add column if not exists aws_sync_started boolean default false;
create table if not exists cleaned_parent_urls (
  bw_gif_done text
);
create table if not exists cleaned_parent_urls_bcd (
  gif_done text
);

-- planned-pointing images of IRIS predictions (MakePointingImages, CleanPointingImages)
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
alter table voevents add column if not exists obswheel2 integer;
alter table voevents add column if not exists obswheel3 integer;
alter table voevents add column if not exists obswheel4 integer;
alter table voevents add column if not exists obswheel5 integer;
alter table voevents add column if not exists obswheel6 integer;
alter table voevents add column if not exists obswheel7 integer;
alter table voevents add column if not exists obswheel8 integer;
alter table voevents add column if not exists obswheel9 integer;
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
alter table voevents add column if not exists sst_folder text;
alter table voevents add column if not exists sot_corr_gap boolean;
-- obs whose AIA movies (wwwaia) are still on the shuttle disk, not yet on XSAN
create table if not exists wwwaia_not_xsan (
  parent_url text primary key,
  iris_obsshort text
);
create table if not exists sp_used_in_iris_cube (
  parent_url text
);
create table if not exists iris_aia_ignorecube_quality (
  iris_obsshort text primary key
);

-- IrisDBUpdater: obs metadata, version info and AIA movie state of IRIS events, and the events
-- it gave up on
alter table voevents add column if not exists spat_sum integer;
alter table voevents add column if not exists nuvsji_spec_sum integer;
alter table voevents add column if not exists fuv_spec_sum integer;
alter table voevents add column if not exists iris_l2_machine text;
alter table voevents add column if not exists martinlog_files_found integer;
alter table voevents add column if not exists martinlog_files_missing integer;
alter table voevents add column if not exists data_fraction_found double precision;
alter table voevents add column if not exists wwwaia_rsynced_xsan boolean default false;
alter table voevents add column if not exists martinaia_wwwaiastarted timestamp;
create table if not exists problem_iris_updates (
  event_key integer
);
