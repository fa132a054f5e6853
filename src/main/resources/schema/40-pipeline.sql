-- Part D: IRIS pipeline bookkeeping (com.telrevia.hcriris.pipeline): the tables its jobs read and
-- write, and the columns it needs on the shared ones.

alter table voevents add column if not exists instrument text;
alter table voevents add column if not exists role text;
alter table voevents add column if not exists purpose text;
alter table voevents add column if not exists date timestamp;
alter table voevents add column if not exists "startTime" timestamp;
alter table voevents add column if not exists "stopTime" timestamp;
alter table voevents add column if not exists "parentUrl" text;
alter table voevents add column if not exists iris_obsshort text;
alter table voevents add column if not exists iris_obsid bigint;
alter table voevents add column if not exists sdo_ssw_jobid text;
alter table voevents add column if not exists roll_angle real;

create table if not exists citations (
  "eventKey" integer
);
alter table citations add column if not exists "citedVOEventId" text;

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
