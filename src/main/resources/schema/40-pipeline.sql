-- Part D: IRIS pipeline bookkeeping (com.telrevia.hcriris.pipeline): the tables its jobs read and
-- write, and the columns it needs on the shared ones.

alter table voevents add column if not exists roll_angle real;

create table if not exists citations (
  "eventKey" integer
);

-- AIA cutout jobs of the SSW service, one row per jobid
create table if not exists iris_aia_cutouts (
  sdo_ssw_jobid text,
  irisaia_cutout_level1_doneat timestamp,
  irisaia_cutout_level2_doneat timestamp
);
alter table iris_aia_cutouts add column if not exists volume text;

-- IRIS-AIA pointing correlation (shiftaia) reprocessing, one row per obs
create table if not exists iris_aiacorr_track (
  iris_obsshort text primary key
);
alter table iris_aiacorr_track add column if not exists shiftaia boolean;
alter table iris_aiacorr_track add column if not exists aiacorr_applied boolean;

-- raster movie runs that fail for good (Sam's and Phil's movies)
create table if not exists permanent_raster_fails_freeland (
  iris_obsshort text primary key,
  error_message text
);
create table if not exists permanent_raster_fails_phil (
  iris_obsshort text primary key,
  error_message text
);

-- VOEventCrawler and FindMissingGroups: processing, raster movie and compression state of an obs
alter table voevents add column if not exists iris_totframes integer;
alter table voevents add column if not exists iris_l12l2_rundate timestamp;
alter table voevents add column if not exists ps_raster_date timestamp;
alter table voevents add column if not exists freeland_raster_date timestamp;
alter table voevents add column if not exists obswheel10 bigint;
alter table voevents add column if not exists iris_mpfourlinked integer;
alter table voevents add column if not exists iris_compressionstarted boolean;
alter table voevents add column if not exists martinaia_compstarted boolean;
alter table voevents add column if not exists martinaia_compsize_mb real;
alter table voevents add column if not exists martinsot_compstarted boolean;
alter table voevents add column if not exists martinsot_compsize_mb real;
alter table voevents add column if not exists movies_tarstarted boolean;
alter table voevents add column if not exists movies_tarurl text;
alter table voevents add column if not exists movies_tarsize_mb real;
alter table iris_aiacorr_track add column if not exists cube_reset boolean;
alter table iris_aiacorr_track add column if not exists xcen_new real;

-- IRIS plans in the bad-data time ranges, which will never get an obs dir (ivorn = eventId)
create table if not exists irisplans_without_data (
  ivorn text primary key
);

-- obs dirs whose level2 needs a redo for cropid 0 frames
create table if not exists cropid_zero_iris (
  obsdir text primary key
);
