package com.melvetia.dpbuddy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melvetia.dpbuddy.audit.ObjectChangeEvent;
import com.melvetia.dpbuddy.audit.ObjectChangeEventService;
import com.melvetia.dpbuddy.checkpoint.Checkpoint;
import com.melvetia.dpbuddy.checkpoint.CheckpointAntTask;
import com.melvetia.dpbuddy.checkpoint.CheckpointService;
import com.melvetia.dpbuddy.cli.DPBuddyMain;
import com.melvetia.dpbuddy.client.DPClient;
import com.melvetia.stubs.DataPowerStandIn;

import java.net.ServerSocket;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.jdom2.Element;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DataPowerJobsTest {
  private static DataPowerStandIn device;
  private static String url;

  @BeforeAll
  static void start() throws Exception {
    device = new DataPowerStandIn(0, "admin", "secret", "default", "full", "cli", "events");
    url = "http://localhost:" + device.port();
  }

  @AfterAll
  static void stop() {
    device.stop();
  }

  private static Device device(String domain, String password) {
    return new Device(new DPConnection().setUrl(url).setUsername("admin").setPassword(password).setDomain(domain));
  }

  private static List<String> checkpointNames(String domain) {
    return CheckpointService.fetchCheckpoints(device(domain, "secret")).stream().map(Checkpoint::name)
        .collect(Collectors.toList());
  }

  private static void checkpoint(String name, int removeOld) {
    CheckpointAntTask task = new CheckpointAntTask();
    task.setProject(new Project());
    task.setDpUrl(url);
    task.setDpUsername("admin");
    task.setDpPassword("secret");
    task.setDpDomain("full");
    task.setName(name);
    task.setTimestamp(false);
    task.setRemoveOld(removeOld);
    task.execute();
  }

  @Test
  void checkpointTaskSavesAndRemovesOldestWhenFull() {
    checkpoint("one", 0);
    checkpoint("two", 0);
    checkpoint("three", 0);
    assertEquals(List.of("one", "two", "three"), checkpointNames("full"));
    checkpoint("four", 2);
    assertEquals(List.of("three", "four"), checkpointNames("full"));
  }

  @Test
  void checkpointTaskWithoutNameFailsValidation() {
    CheckpointAntTask task = new CheckpointAntTask();
    task.setDpUrl(url);
    BuildException e = assertThrows(BuildException.class, task::execute);
    assertTrue(e.getMessage().contains("'name'") && e.getMessage().contains("'dpUsername'"), e.getMessage());
  }

  @Test
  void commandLineRunsCheckpoint() {
    assertEquals(0, DPBuddyMain.run(new String[] {"checkpoint", "-dpUrl", url, "-dpUsername", "admin",
        "-dpPassword", "secret", "-dpDomain", "cli", "-name", "nightly", "-timestamp", "-saveConfig"}));
    List<String> names = checkpointNames("cli");
    assertEquals(1, names.size());
    assertTrue(names.get(0).matches("nightly-\\d{8}-\\d{6}"), names.get(0));
    assertEquals(1, DPBuddyMain.run(new String[] {"checkpoint", "-dpUrl", url}));
    assertEquals(1, DPBuddyMain.run(new String[] {"status"}));
  }

  @Test
  void changeEventsAreUploadedAndFoundBack() {
    ObjectChangeEventService service = new ObjectChangeEventService();
    Device events = device("events", "secret");
    service.upload(new ObjectChangeEvent("XMLFirewallService", "fw1").usage("test"), events);
    ObjectChangeEvent found = service.findChangeEvent(events, new DPObject("XMLFirewallService", "fw1"));
    assertEquals("test", found.usage());
    assertEquals("admin", found.dpUserName());
    assertNull(service.findChangeEvent(events, new DPObject("XMLFirewallService", "fw2")));
  }

  @Test
  void clientErrors() throws Exception {
    DPRequest status = new DPRequest("status", new Element("get-status", DPRequest.DP_NS).setAttribute("class", "X"));
    DPBuddyException auth = assertThrows(DPBuddyException.class,
        () -> DPClient.executeRequest(device("default", "wrong").getDPConnection(), status));
    assertTrue(auth.getMessage().contains("domain 'default' exists and that the user 'admin'"), auth.getMessage());

    int closedPort;
    try (ServerSocket socket = new ServerSocket(0)) {
      closedPort = socket.getLocalPort();
    }
    DPConnection closed = new DPConnection().setUrl("http://localhost:" + closedPort).setUsername("admin").setPassword("x");
    assertThrows(DPConnectionException.class, () -> DPClient.executeRequest(closed, status));

    DPRequest invalid = new DPRequest("bad", new Element("get-config", DPRequest.DP_NS));
    DPBuddyException refused = assertThrows(DPBuddyException.class,
        () -> DPClient.executeRequest(closed.setSchemaValidation(true), invalid));
    assertFalse(refused instanceof DPConnectionException);
    assertTrue(refused.getMessage().contains("schema"), refused.getMessage());
  }
}
