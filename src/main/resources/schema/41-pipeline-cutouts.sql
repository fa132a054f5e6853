-- Part D (second round): AIA cutout, cube and shiftaia bookkeeping read by CubeCounter,
-- ManageShiftaia, ScanAIACorrLogs and RedoSSWJobID
alter table voevents add column if not exists has_sdo_voe boolean;
alter table voevents add column if not exists martinaia_wwwaiadone timestamp;
alter table voevents add column if not exists martinaia_compsize_mb integer;

alter table iris_aiacorr_track add column if not exists cube_reset_time timestamp;
alter table iris_aiacorr_track add column if not exists voe_updated boolean;
alter table iris_aiacorr_track add column if not exists compression_reset boolean;
alter table iris_aiacorr_track add column if not exists xcen_old double precision;
alter table iris_aiacorr_track add column if not exists ycen_old double precision;
alter table iris_aiacorr_track add column if not exists xcen_new double precision;
alter table iris_aiacorr_track add column if not exists ycen_new double precision;
alter table iris_aiacorr_track add column if not exists orig_iris_prep text;
alter table iris_aiacorr_track add column if not exists new_iris_prep text;
alter table iris_aiacorr_track add column if not exists cited_voevent_id text;

-- obs whose AIA cubes are not made (bad quality, unsolved crashes, held for NaNs); read as
-- "select * from" in "not in" lists, so each holds the one column
create table if not exists iris_aia_ignorecube_quality (
  iris_obsshort text primary key
);
create table if not exists iris_aia_unsolvedcrash (
  iris_obsshort text primary key
);
create table if not exists holdcubes_nan (
  iris_obsshort text primary key
);
