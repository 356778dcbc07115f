%dw 2.0
output application/xml
---
{
  project @(xmlns: "http://maven.apache.org/POM/4.0.0"): {
    modelVersion: "4.0.0",
    groupId: payload.groupId,
    artifactId: payload.assetId,
    version: payload.version,
    name: payload.name,
    packaging: "mule-application",
    build: {plugins: {plugin: {groupId: "org.mule.tools.maven", artifactId: "mule-maven-plugin", version: "4.3.0", extensions: "true"}}},
    dependencies: {dependency: {groupId: "org.mule.connectors", artifactId: "mule-http-connector", version: "1.10.3", classifier: "mule-plugin"}}
  }
}
