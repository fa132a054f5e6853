-- Part C (operations jobs): columns the IRIS operations jobs read and write on shared tables.

-- compression flags reset by CorruptCompressionCheck
alter table voevents add column if not exists iris_compressionstarted boolean default false;
alter table voevents add column if not exists martinsot_compstarted boolean default false;
alter table voevents add column if not exists martinaia_compstarted boolean default false;
alter table voevents add column if not exists martinxrt_compstarted boolean default false;
alter table voevents add column if not exists martinsp_compstarted boolean default false;

-- group links read by FixIrisAnnotatedEvent and MosaicKickAWSIndexer
alter table groups_new add column if not exists event_ivorn text;
alter table groups_new add column if not exists url_mp4 text;
alter table groups_new add column if not exists url_thumb text;
alter table groups_new add column if not exists comp_data_url text;
