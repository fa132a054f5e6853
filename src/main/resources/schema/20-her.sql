-- HER, the event registry (part B). The event tables follow the VOEvent spec
-- (herconfig/VOEvent_Spec.txt) as util.sync.DBUpdater makes them: voevents_general holds every
-- event revision, voevents_<type> the values of one event type; plus the event types, edges,
-- references, ratings and comments of events.

alter table voevents_general add column if not exists kb_archivurl text;
alter table voevents_general add column if not exists eventtype integer;
alter table voevents_general add column if not exists event_coordunit text;
alter table voevents_general add column if not exists frm_institute text;
alter table voevents_general add column if not exists frm_contact text;
alter table voevents_general add column if not exists frm_humanflag boolean;
alter table voevents_general add column if not exists frm_paramset text;
alter table voevents_general add column if not exists frm_daterun timestamp;
alter table voevents_general add column if not exists frm_identifier text;
alter table voevents_general add column if not exists frm_url text;
alter table voevents_general add column if not exists obs_observatory text;
alter table voevents_general add column if not exists obs_channelid text;
alter table voevents_general add column if not exists obs_meanwavel double precision;
alter table voevents_general add column if not exists obs_wavelunit text;
alter table voevents_general add column if not exists event_description text;
alter table voevents_general add column if not exists event_peaktime timestamp;
alter table voevents_general add column if not exists event_probability double precision;
alter table voevents_general add column if not exists event_clippedtemporal text;
alter table voevents_general add column if not exists search_frm_name text;
alter table voevents_general add column if not exists search_instrument text;
alter table voevents_general add column if not exists search_channelid text;
alter table voevents_general add column if not exists search_observatory text;
alter table voevents_general add column if not exists hpc_coord geometry(POINT);
alter table voevents_general add column if not exists hpc_bbox geometry(POLYGON);
alter table voevents_general add column if not exists hgs_bbox geometry(POLYGON);
alter table voevents_general add column if not exists hgc_bbox geometry(POLYGON);
alter table voevents_general add column if not exists hrc_coord geometry(POINT);
alter table voevents_general add column if not exists hrc_bbox geometry(POLYGON);
alter table voevents_general add column if not exists event_importance double precision;
alter table voevents_general add column if not exists event_importance_num_ratings integer;
create unique index if not exists voevents_general_unique_key on voevents_general (event_type, event_starttime,
  event_endtime, event_coord1, event_coord2, hpc_coord, frm_contact, frm_name, frm_paramset, frm_url, obs_channelid,
  obs_instrument, obs_meanwavel, obs_wavelunit, obs_observatory, active);
create index if not exists voevents_general_kb_archivid on voevents_general (kb_archivid);

create table if not exists voevents_types (id serial primary key, name text);
insert into voevents_types (name) select t from unnest(array['AR', 'BP', 'CC', 'CD', 'CE', 'CH', 'CJ', 'CR', 'CW', 'EF', 'ER', 'FA', 'FE', 'FI', 'FL', 'LP', 'NR', 'OS', 'OT', 'PG', 'SG', 'SP', 'SS', 'TO', 'BU', 'EE', 'PB', 'PT', 'EP', 'IC', 'SR', 'HY']) as t
  where not exists (select 1 from voevents_types);
create or replace function eventtype2id (type_name text) returns integer as $$
begin return (select id from voevents_types where name = type_name); end
$$ language plpgsql immutable;

create table if not exists voevents_ar (event_id integer primary key references voevents_general (event_id));
alter table voevents_ar add column if not exists ar_noaanum integer;
alter table voevents_ar add column if not exists bound_chaincode geometry(POLYGON);
alter table voevents_ar add column if not exists bound_ccnsteps integer;
alter table voevents_ar add column if not exists hpc_boundcc geometry(POLYGON);
alter table voevents_ar add column if not exists hrc_boundcc geometry(POLYGON);
alter table voevents_ar add column if not exists hgs_boundcc geometry(POLYGON);
alter table voevents_ar add column if not exists hgc_boundcc geometry(POLYGON);
create table if not exists voevents_bp (event_id integer primary key references voevents_general (event_id));
create table if not exists voevents_cc (event_id integer primary key references voevents_general (event_id));
create table if not exists voevents_cd (event_id integer primary key references voevents_general (event_id));
create table if not exists voevents_ce (event_id integer primary key references voevents_general (event_id));
alter table voevents_ce add column if not exists cme_radiallinvel double precision;
alter table voevents_ce add column if not exists cme_radiallinvelunit text;
create table if not exists voevents_ch (event_id integer primary key references voevents_general (event_id));
alter table voevents_ch add column if not exists bound_chaincode geometry(POLYGON);
alter table voevents_ch add column if not exists bound_ccnsteps integer;
alter table voevents_ch add column if not exists hpc_boundcc geometry(POLYGON);
alter table voevents_ch add column if not exists hrc_boundcc geometry(POLYGON);
alter table voevents_ch add column if not exists hgs_boundcc geometry(POLYGON);
alter table voevents_ch add column if not exists hgc_boundcc geometry(POLYGON);
create table if not exists voevents_cj (event_id integer primary key references voevents_general (event_id));
create table if not exists voevents_cr (event_id integer primary key references voevents_general (event_id));
create table if not exists voevents_cw (event_id integer primary key references voevents_general (event_id));
create table if not exists voevents_ef (event_id integer primary key references voevents_general (event_id));
alter table voevents_ef add column if not exists bound_chaincode geometry(POLYGON);
alter table voevents_ef add column if not exists bound_ccnsteps integer;
alter table voevents_ef add column if not exists hpc_boundcc geometry(POLYGON);
alter table voevents_ef add column if not exists hrc_boundcc geometry(POLYGON);
alter table voevents_ef add column if not exists hgs_boundcc geometry(POLYGON);
alter table voevents_ef add column if not exists hgc_boundcc geometry(POLYGON);
create table if not exists voevents_er (event_id integer primary key references voevents_general (event_id));
create table if not exists voevents_fa (event_id integer primary key references voevents_general (event_id));
create table if not exists voevents_fe (event_id integer primary key references voevents_general (event_id));
create table if not exists voevents_fi (event_id integer primary key references voevents_general (event_id));
alter table voevents_fi add column if not exists bound_chaincode geometry(POLYGON);
alter table voevents_fi add column if not exists bound_ccnsteps integer;
alter table voevents_fi add column if not exists skel_chaincode geometry(LINESTRING);
alter table voevents_fi add column if not exists hpc_boundcc geometry(POLYGON);
alter table voevents_fi add column if not exists hrc_boundcc geometry(POLYGON);
alter table voevents_fi add column if not exists hgs_boundcc geometry(POLYGON);
alter table voevents_fi add column if not exists hgc_boundcc geometry(POLYGON);
create table if not exists voevents_fl (event_id integer primary key references voevents_general (event_id));
alter table voevents_fl add column if not exists fl_peakflux double precision;
alter table voevents_fl add column if not exists fl_peakfluxunit text;
create table if not exists voevents_lp (event_id integer primary key references voevents_general (event_id));
create table if not exists voevents_nr (event_id integer primary key references voevents_general (event_id));
create table if not exists voevents_os (event_id integer primary key references voevents_general (event_id));
create table if not exists voevents_ot (event_id integer primary key references voevents_general (event_id));
create table if not exists voevents_pg (event_id integer primary key references voevents_general (event_id));
create table if not exists voevents_sg (event_id integer primary key references voevents_general (event_id));
create table if not exists voevents_sp (event_id integer primary key references voevents_general (event_id));
create table if not exists voevents_ss (event_id integer primary key references voevents_general (event_id));
alter table voevents_ss add column if not exists ar_noaanum integer;
alter table voevents_ss add column if not exists bound_chaincode geometry(POLYGON);
alter table voevents_ss add column if not exists bound_ccnsteps integer;
alter table voevents_ss add column if not exists hpc_boundcc geometry(POLYGON);
alter table voevents_ss add column if not exists hrc_boundcc geometry(POLYGON);
alter table voevents_ss add column if not exists hgs_boundcc geometry(POLYGON);
alter table voevents_ss add column if not exists hgc_boundcc geometry(POLYGON);
create table if not exists voevents_to (event_id integer primary key references voevents_general (event_id));
create table if not exists voevents_bu (event_id integer primary key references voevents_general (event_id));
create table if not exists voevents_ee (event_id integer primary key references voevents_general (event_id));
create table if not exists voevents_pb (event_id integer primary key references voevents_general (event_id));
create table if not exists voevents_pt (event_id integer primary key references voevents_general (event_id));
create table if not exists voevents_ep (event_id integer primary key references voevents_general (event_id));
create table if not exists voevents_ic (event_id integer primary key references voevents_general (event_id));
create table if not exists voevents_sr (event_id integer primary key references voevents_general (event_id));

-- edges between events: id2 "follows" id1, id2 "has_member" id1, ...
create table if not exists voevents_edge_types (id integer primary key, name text);
insert into voevents_edge_types (id, name) values (1, 'contains'), (2, 'causes'), (3, 'is_associated_with'),
  (4, 'has_hypothesis_cause'), (5, 'splits_from'), (6, 'merges_from'), (7, 'follows'), (8, 'has_hypothesis_member'),
  (9, 'has_member') on conflict (id) do nothing;
create table if not exists voevents_edges (id1 integer);
alter table voevents_edges add column if not exists strength double precision;
alter table voevents_edges add column if not exists username text;
alter table voevents_edges add column if not exists time timestamp;

-- references, ratings and comments of events
create table if not exists voevents_references (event_id integer);
alter table voevents_references add column if not exists username text;
alter table voevents_references add column if not exists date timestamp default now();
create table if not exists voevents_ratings (event_id integer);
alter table voevents_ratings add column if not exists username text;
alter table voevents_ratings add column if not exists rating double precision;
alter table voevents_ratings add column if not exists time timestamp;
create table if not exists voevents_comments (event_id integer);
alter table voevents_comments add column if not exists username text;
alter table voevents_comments add column if not exists comment text;
alter table voevents_comments add column if not exists time timestamp;

-- wrong SSW Latest Events ivorns and the ones that replace them
create table if not exists sswle_ivorn_remaps (old_ivorn text, new_ivorn text);

-- scratch table where the SPoCA chain code check test-inserts a chain code
create table if not exists test_chaincode (bound_chaincode geometry(POLYGON));

-- the time and spatial overlap fractions that score_alpha of an overlap is computed from
create table if not exists overlap_her_obs (id_her integer);
alter table overlap_her_obs add column if not exists t_overlap_her double precision;
alter table overlap_her_obs add column if not exists t_overlap_hcr double precision;
alter table overlap_her_obs add column if not exists sp_overlap_her double precision;
alter table overlap_her_obs add column if not exists sp_overlap_hcr double precision;
create table if not exists overlap_obs (eventkey_1 integer);
