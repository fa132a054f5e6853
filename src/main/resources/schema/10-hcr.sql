-- Part A: the HCR catalogue tables (solarb, search, test, javacoord) and the HER columns that
-- part A's jobs read. Tables other parts also use get their columns through "add column if not exists".

-- HCR: one row per VOEvent (observation, planning or utility event)
alter table voevents add column if not exists role text;
alter table voevents add column if not exists "obsId" text;
alter table voevents add column if not exists "obsNum" text;
alter table voevents add column if not exists "eventType" integer;
alter table voevents add column if not exists "progVer" text;
alter table voevents add column if not exists "progNumber" text;
alter table voevents add column if not exists "jopId" text;
alter table voevents add column if not exists date timestamp;
alter table voevents add column if not exists "contactId" integer;
alter table voevents add column if not exists "telescopeId" integer;
alter table voevents add column if not exists telescope text;
alter table voevents add column if not exists "instrumentId" integer;
alter table voevents add column if not exists instrument text;
alter table voevents add column if not exists tohbans text;
alter table voevents add column if not exists planners text;
alter table voevents add column if not exists observers text;
alter table voevents add column if not exists "obsTitle" text;
alter table voevents add column if not exists concept text;
alter table voevents add column if not exists goal text;
alter table voevents add column if not exists purpose text;
alter table voevents add column if not exists "sciObjectives" text;
alter table voevents add column if not exists "noaaNum" text;
alter table voevents add column if not exists jop text;
alter table voevents add column if not exists "joinSb" text;
alter table voevents add column if not exists target text;
alter table voevents add column if not exists objects text;
alter table voevents add column if not exists "parentUrl" text;
alter table voevents add column if not exists "coordinateSystem" text;
alter table voevents add column if not exists "startTime" timestamp;
alter table voevents add column if not exists "stopTime" timestamp;
alter table voevents add column if not exists "position2D" text;
alter table voevents add column if not exists "xCen" double precision;
alter table voevents add column if not exists "yCen" double precision;
alter table voevents add column if not exists hpc_radius double precision;
alter table voevents add column if not exists roll_angle double precision;
alter table voevents add column if not exists "xFov" double precision;
alter table voevents add column if not exists "yFov" double precision;
alter table voevents add column if not exists "posX" double precision;
alter table voevents add column if not exists "posY" double precision;
alter table voevents add column if not exists "bboxLlX" double precision;
alter table voevents add column if not exists "bboxLlY" double precision;
alter table voevents add column if not exists "bboxUrX" double precision;
alter table voevents add column if not exists "bboxUrY" double precision;
alter table voevents add column if not exists "uModes" text;
alter table voevents add column if not exists "waveIds" text;
alter table voevents add column if not exists wavelengths text;
alter table voevents add column if not exists cadences text;
alter table voevents add column if not exists "minCadence" double precision;
alter table voevents add column if not exists "maxCadence" double precision;
alter table voevents add column if not exists "minImages" integer;
alter table voevents add column if not exists "maxImages" integer;
alter table voevents add column if not exists tags text;
alter table voevents add column if not exists descriptions text;
alter table voevents add column if not exists loc text;
alter table voevents add column if not exists "supercedeCount" integer default 0;
alter table voevents add column if not exists ranking real default 0;
alter table voevents add column if not exists "numRatings" integer default 0;
alter table voevents add column if not exists "viewCount" integer default 0;
alter table voevents add column if not exists last_viewed timestamp;
alter table voevents add column if not exists "movieUrl" text;
alter table voevents add column if not exists "fullResPath" text;
alter table voevents add column if not exists "thumbPath" text;
alter table voevents add column if not exists "galleryId" text;
alter table voevents add column if not exists moviesonly boolean default false;
alter table voevents add column if not exists iaecflag boolean;
alter table voevents add column if not exists iaecflfl boolean;
alter table voevents add column if not exists iaecevfl boolean;
alter table voevents add column if not exists iris_rego_ver text;
alter table voevents add column if not exists iris_l12l2_version text;
alter table voevents add column if not exists iris_prep_version text;
alter table voevents add column if not exists iris_level1to2_version text;
alter table voevents add column if not exists iris_obsid bigint;
alter table voevents add column if not exists iris_obsshort text;
alter table voevents add column if not exists iris_processed boolean default false;
alter table voevents add column if not exists iris_baddata boolean default false;
alter table voevents add column if not exists iris_datalinked boolean;
alter table voevents add column if not exists sdo_ssw_jobid text;
alter table voevents add column if not exists sdo_ssw_cutout_version double precision;
alter table voevents add column if not exists sdo_www_summary text;
alter table voevents add column if not exists sdo_cutout_eventkey integer;
alter table voevents add column if not exists url_sdo_cubes text;
alter table voevents add column if not exists url_sot_cubes text;
alter table voevents add column if not exists url_sotsp_cubes text;
alter table voevents add column if not exists sotsp_scan_id text;
alter table voevents add column if not exists sot_prog_ver integer;
alter table voevents add column if not exists sot_seqn_ver integer;
alter table voevents add column if not exists sot_parm_ver integer;
alter table voevents add column if not exists sot_prog_no integer;
alter table voevents add column if not exists sot_seqn_no integer;
alter table voevents add column if not exists sotsp_nslitpos integer;
alter table voevents add column if not exists sotsp_spnint integer;
alter table voevents add column if not exists sotsp_num_side integer;
alter table voevents add column if not exists sotsp_scn_step integer;
alter table voevents add column if not exists sotsp_scn_sum integer;
alter table voevents add column if not exists sotsp_scn_rpt integer;
alter table voevents add column if not exists sot_wedge integer;
alter table voevents add column if not exists sot_focus integer;
alter table voevents add column if not exists sotsp_nlev1files integer;
alter table voevents add column if not exists sotsp_lev1completionratio double precision;
alter table voevents add column if not exists philsp_compstarted boolean default false;
alter table voevents add column if not exists philsp_compurl text;
alter table voevents add column if not exists philsp_movieurl_js text;
alter table voevents add column if not exists martinaia_compurl text;
alter table voevents add column if not exists martinsot_compurl text;
alter table voevents add column if not exists martinsp_compurl text;
alter table voevents add column if not exists sst_compurl text;
alter table voevents add column if not exists aws_sync_done boolean default false;
alter table voevents add column if not exists cruiser_json text;
alter table voevents add column if not exists coordinated_url_bbso text;
alter table voevents add column if not exists coordinated_url_alma text;
alter table voevents add column if not exists spectral_window_names text;
alter table voevents add column if not exists annotated_events_alltext text;
alter table voevents add column if not exists default_hide_limb_scan boolean default false;
alter table voevents add column if not exists timeline_gif_url text;
alter table voevents add column if not exists timeline_tim_url text;
alter table voevents add column if not exists expires timestamp;
alter table voevents add column if not exists username text;
alter table voevents add column if not exists pointing_1600 text;
alter table voevents add column if not exists pointing_193 text;
alter table voevents add column if not exists pointing_171 text;
alter table voevents add column if not exists pointing_304 text;
alter table voevents add column if not exists pointing_94 text;
alter table voevents add column if not exists pointing_4500 text;
alter table voevents add column if not exists pointing_cont text;
alter table voevents add column if not exists hgc_boundcc geography;
alter table voevents add column if not exists hgc_coord geography;
alter table voevents add column if not exists hgs_boundcc geography;
alter table voevents add column if not exists hgs_coord geography;
alter table voevents add column if not exists hpc_boundcc geometry;
alter table voevents add column if not exists hpc_coord geometry;
alter table voevents add column if not exists hpc_geom geometry;
alter table voevents add column if not exists hpc_geom_inner geometry;
alter table voevents add column if not exists hgs_hgc_offdisk boolean default false;
alter table voevents add column if not exists hpc_backside boolean default false;
alter table voevents add column if not exists her_events text;
alter table voevents add column if not exists her_events_geom_basic text;
alter table voevents add column if not exists her_events_geom_onecenter text;
alter table voevents add column if not exists her_events_geom_bothcenter text;
alter table voevents add column if not exists her_overlap_checked boolean default false;
alter table voevents add column if not exists hcr_crosschecked boolean default false;
alter table voevents add column if not exists groups_misaligned boolean;

-- the XML each VOEvent came in as
create table if not exists voevents_xml (
  "eventId" text
);
alter table voevents_xml add column if not exists role text;
alter table voevents_xml add column if not exists "obsId" text;
alter table voevents_xml add column if not exists "obsNum" text;
alter table voevents_xml add column if not exists "progVer" text;
alter table voevents_xml add column if not exists "progNumber" text;
alter table voevents_xml add column if not exists "eventType" integer;
alter table voevents_xml add column if not exists xml text;
alter table voevents_xml add column if not exists loc text;
alter table voevents_xml add column if not exists "receiptTime" timestamp;
alter table voevents_xml add column if not exists instrument text;

create table if not exists contacts (
  "contactId" serial primary key,
  "contactName" text,
  "contactInstitution" text,
  "contactUri" text,
  "contactAddress" text,
  "contactTelephone" text,
  "contactEmail" text,
  "timeAdded" timestamp
);

create table if not exists telescopes (
  "telescopeId" serial primary key,
  "telescopeName" text,
  "dateAdded" timestamp
);

create table if not exists instruments (
  "instrumentId" serial primary key,
  "instrumentName" text,
  "dateAdded" timestamp
);

-- the Group elements of each event and their Params
create table if not exists groups (
  "groupId" serial primary key
);
alter table groups add column if not exists "eventKey" integer;
alter table groups add column if not exists "groupName" text;
alter table groups add column if not exists nesting text;

create table if not exists params (
  "paramId" serial primary key
);
alter table params add column if not exists "eventKey" integer;
alter table params add column if not exists "groupId" integer;
alter table params add column if not exists "paramName" text;
alter table params add column if not exists "paramValue" text;

create table if not exists groupless_params (
  event_key integer
);
alter table groupless_params add column if not exists name text;
alter table groupless_params add column if not exists value text;

-- one row per group, wide: the columns named in GroupConfig.csv
create table if not exists groups_new (
  group_id integer
);
alter table groups_new add column if not exists event_key integer;
alter table groups_new add column if not exists group_name text;
alter table groups_new add column if not exists instrument text;
alter table groups_new add column if not exists start_time timestamp;
alter table groups_new add column if not exists stop_time timestamp;
alter table groups_new add column if not exists xcen double precision;
alter table groups_new add column if not exists ycen double precision;
alter table groups_new add column if not exists fovx double precision;
alter table groups_new add column if not exists fovy double precision;
alter table groups_new add column if not exists wavelnth double precision;
alter table groups_new add column if not exists exptime double precision;
alter table groups_new add column if not exists naxis1 integer;
alter table groups_new add column if not exists naxis2 integer;
alter table groups_new add column if not exists her_events text;
alter table groups_new add column if not exists synoptic boolean default false;
alter table groups_new add column if not exists wavelnth_min double precision;
alter table groups_new add column if not exists wavelnth_max double precision;

create table if not exists error_event_migrate_keys (
  event_key integer
);

create table if not exists refs (
  "eventKey" integer,
  "refUri" text,
  "refType" text,
  "refName" text,
  "tagPath" text,
  description text
);

create table if not exists citations (
  "eventKey" integer
);
alter table citations add column if not exists "citeType" integer;
alter table citations add column if not exists "citedVOEventId" text;
alter table citations add column if not exists "citingVOEventId" text;
alter table citations add column if not exists description text;

create table if not exists descriptions (
  "eventKey" integer,
  "tagPath" text,
  description text
);

create table if not exists voevent_annotations (
  "voeventId" text,
  "eventKey" integer,
  author text,
  institution text,
  "emailAddr" text,
  title text,
  "featuresFound" text,
  description text,
  "refUrl" text,
  "xCen" real,
  "yCen" real,
  "fovX" real,
  "fovY" real,
  "startTime" timestamp,
  "endTime" timestamp,
  "receiptTime" timestamp
);

create table if not exists observation_notes (
  "eventKey" integer,
  "eventId" text,
  "userId" text,
  note text,
  "receiptTime" timestamp
);

create table if not exists observation_ratings (
  "eventKey" integer,
  "userId" text,
  rating real,
  notes text,
  "receiptTime" timestamp
);

-- pictures of the day
create table if not exists pod (
  "podId" serial primary key,
  "assignedId" text,
  "eventId" text,
  "obsId" text,
  "obsNum" text,
  "firstName" text,
  "lastName" text,
  author text,
  contact text,
  category text,
  importance real,
  title text,
  synopsis text,
  article text,
  "articleUrl" text,
  "thumbUrl" text,
  "startTime" timestamp,
  "stopTime" timestamp,
  "viewCount" integer default 0,
  "numRatings" integer default 0,
  ranking real default 0,
  "receiptTime" timestamp
);

create table if not exists pod_ratings (
  "podId" integer,
  "assignedId" text,
  "userId" text,
  rating real,
  notes text,
  "receiptTime" timestamp
);

-- human names and descriptions of the voevents and pod columns, and the search aliases
create table if not exists field_descriptions (
  "fieldName" text,
  "tableName" text,
  "humanName" text,
  "shortDescription" text,
  "longDescription" text
);

create table if not exists search_terms (
  aka text,
  "fieldName" text,
  "tableName" text,
  family integer
);

-- overlaps between HCR observations, and between HER events and HCR observations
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

create table if not exists overlap_her_obs (
  id_her integer
);
alter table overlap_her_obs add column if not exists eventkey_hcr integer;
alter table overlap_her_obs add column if not exists ivorn_her text;
alter table overlap_her_obs add column if not exists ivorn_hcr text;
alter table overlap_her_obs add column if not exists event_type_her text;
alter table overlap_her_obs add column if not exists instrument_hcr text;
alter table overlap_her_obs add column if not exists score_alpha double precision;

-- rows that the expiry and supersede deletes clear along with an event
create table if not exists cleaned_parent_urls (
  bw_gif_done text
);
create table if not exists cleaned_parent_urls_bcd (
  gif_done text
);
create table if not exists cleaned_sdo_cutout_movies (
  gif_done text
);
create table if not exists iris_plansplits (
  parent_plan_ivorn text
);
alter table iris_plansplits add column if not exists child_plan_ivorn text;

-- solar p, b0 (degrees) and radius (arcsec) by time
create table if not exists pbzeror (
  date timestamp,
  p double precision,
  bzero double precision,
  r double precision
);

-- HER columns that part A's jobs read
alter table voevents_general add column if not exists revision integer;
alter table voevents_general add column if not exists active boolean;
alter table voevents_general add column if not exists kb_archivid text;
alter table voevents_general add column if not exists kb_archivist text;
alter table voevents_general add column if not exists event_type text;
alter table voevents_general add column if not exists event_title text;
alter table voevents_general add column if not exists event_starttime timestamp;
alter table voevents_general add column if not exists event_endtime timestamp;
alter table voevents_general add column if not exists event_expires timestamp;
alter table voevents_general add column if not exists event_testflag boolean;
alter table voevents_general add column if not exists event_coordsys text;
alter table voevents_general add column if not exists event_coord1 double precision;
alter table voevents_general add column if not exists event_coord2 double precision;
alter table voevents_general add column if not exists boundbox_c1ll double precision;
alter table voevents_general add column if not exists boundbox_c2ll double precision;
alter table voevents_general add column if not exists boundbox_c1ur double precision;
alter table voevents_general add column if not exists boundbox_c2ur double precision;
alter table voevents_general add column if not exists frm_name text;
alter table voevents_general add column if not exists frm_specificid text;
alter table voevents_general add column if not exists obs_instrument text;
alter table voevents_general add column if not exists ar_noaanum integer;
alter table voevents_general add column if not exists solar_object_locator text;
alter table voevents_general add column if not exists xml_source text;
alter table voevents_general add column if not exists gs_imageurl text;
alter table voevents_general add column if not exists gs_movieurl text;
alter table voevents_general add column if not exists gs_thumburl text;
alter table voevents_general add column if not exists gs_galleryid text;
alter table voevents_general add column if not exists noposition boolean;
alter table voevents_general add column if not exists hcr_checked boolean;
alter table voevents_general add column if not exists sum_overlap_scores double precision;
alter table voevents_general add column if not exists hpc_radius double precision;
alter table voevents_general add column if not exists hpc_coord geometry;
alter table voevents_general add column if not exists hpc_bbox geometry;
alter table voevents_general add column if not exists hpc_geom geometry;
alter table voevents_general add column if not exists hgs_coord geography;
alter table voevents_general add column if not exists hgc_coord geography;

create table if not exists voevents_fl (
  event_id integer
);
alter table voevents_fl add column if not exists fl_goescls text;
alter table voevents_fl add column if not exists hpc_boundcc geometry;

create table if not exists voevents_references (
  event_id integer
);
alter table voevents_references add column if not exists reference_name text;
alter table voevents_references add column if not exists reference_url text;
alter table voevents_references add column if not exists reference_type text;

create table if not exists voevents_edges (
  id1 integer
);
alter table voevents_edges add column if not exists id2 integer;
alter table voevents_edges add column if not exists type integer;
