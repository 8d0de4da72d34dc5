// Structs whose Java classes are the project's own files (src/main/java/.../rpc/thrift/TDmlResult.java and
// TSparkArrowBatch.java). This file is included by TCLIService.thrift and is not generated itself.
namespace java com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift

struct TDmlResult {
  1: required map<string, i64> rows_modified
  2: optional i64 num_row_errors
}

struct TSparkArrowBatch {
  1: required binary batch
  2: required i64 rowCount
}
