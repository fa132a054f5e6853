-- Part C (operations jobs): columns the IRIS operations jobs read and write on shared tables.

-- compression flags reset by CorruptCompressionCheck

-- group links read by FixIrisAnnotatedEvent and MosaicKickAWSIndexer
alter table groups_new add column if not exists event_ivorn text;
