-- Part F: planning tables, FITS, JSOC and IDL jobs.

-- Kanzelhoehe H-alpha pixel scale per downloaded image (bgimg.DownloadHAlphaPointingTool)
create table if not exists kanz_cdelt (
  url text,
  fits_name text,
  cdelt double precision
);

-- Hinode EIS timeline ids the EIS event maker skips or flags (idlutil.EIS_OBS_Maker)
create table if not exists eis_no_windows (
  tl_id integer
);
create table if not exists eis_no_tlid (
  tl_id integer
);
create table if not exists eis_good_merge (
  tl_id integer
);
create table if not exists eis_too_early (
  tl_id text
);
create table if not exists eis_bad_pointing (
  ivorn text,
  tl_id integer,
  xcen double precision,
  ycen double precision
);
create table if not exists eis_no_img (
  ivorn text,
  tl_id integer,
  start_index integer,
  num_rasters integer
);
