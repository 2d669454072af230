/*
 * Exercises the two team-approval endpoints against the shared test server. Class setup starts the
 * server and initializes automator 811 with a new EC key pair, the tree key and both team-approval
 * skills. Each request carries a fresh SAML response from the test identity provider. For
 * approve_teams, every returned team key is opened with the tree key and then used to open the
 * team's RSA and ECC private keys, which are matched against the returned public keys. For
 * approve_teams_for_user, the caller's own team key must come back under the user's RSA and EC
 * keys. Each test then repeats its request with isEccOnly set and expects the RSA fields to be
 * empty.
 */
package com.veltalix.automator.rest.teamapproval;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.ByteString;
import com.veltalix.automator.AutomatorTestServer;
import com.veltalix.automator.TestIdentityProvider;
import com.veltalix.automator.util.crypto.ECEncryptionUtilFIPS;
import com.veltalix.automator.util.crypto.EncryptionUtil;
import com.veltalix.automator.util.crypto.GCMEncrypter;
import com.veltalix.automator.util.crypto.KeeperEncryption;
import com.veltalix.automator.util.crypto.KeyBytesPair;
import com.veltalix.automator.util.crypto.RSAEncryptionUtil;
import com.veltalix.proto.Automator;
import com.veltalix.proto.Enterprise;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Base64;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * /approve_teams and /approve_teams_for_user through the started server, for an automator set up
 * and initialized as the caller does it, with SAML responses from a test identity provider.
 */
public class ApproveTeamsTest {
  private static final String EMAIL = "user@example.test";
  private static final long ID = 811;
  private static TestIdentityProvider idp;
  /**
   * The tree key is shared by setup, the team() helper and the assertions. The automator receives
   * it at start, team() encrypts supplied team keys with it, and returned team keys are opened
   * with it, so all three must see the same value.
   */
  private static final byte[] treeKey = AutomatorTestServer.newTransmissionKey();

  @BeforeClass
  public static void startAutomator() throws Exception {
    AutomatorTestServer.start();
    idp = new TestIdentityProvider();
    // Both skills are enabled because the two tests call different endpoints against this one
    // automator.
    idp.startAutomator(ID, ECEncryptionUtilFIPS.generateEcKeyPair(), treeKey,
        Automator.SkillType.TEAM_APPROVAL, Automator.SkillType.TEAM_FOR_USER_APPROVAL);
  }

  @Test
  public void teamsGetNewKeys() throws Exception {
    // Both teams are sent without a team key, so every key checked below must have been created by
    // the automator.
    Automator.ApproveTeamsRequest.Builder request = Automator.ApproveTeamsRequest.newBuilder()
        .setEmail(EMAIL).setAuthMessage(idp.response(ID, EMAIL))
        .addTeamDescription(team("t1", null)).addTeamDescription(team("t2", null));
    Automator.ApproveTeamsResponse reply = AutomatorTestServer.call("/api/rest/approve_teams", ID, request.build())
        .getApproveTeams();
    assertEquals(2, reply.getApproveTeamResponseCount());
    for (Automator.ApproveOneTeamResponse team : reply.getApproveTeamResponseList()) {
      assertTrue(team.getApproved());
      // The team key arrives as URL-safe Base64 of a GCM ciphertext under the tree key, and it
      // must open to 32 bytes.
      byte[] teamKey = new GCMEncrypter(treeKey).decrypt(Base64.getUrlDecoder().decode(team.getEncryptedTeamKeyGcm().toByteArray()));
      assertEquals(32, teamKey.length);
      // The RSA private key is encrypted under the team key, so opening it also proves which team
      // key was used. Comparing moduli ties it to the returned RSA public key.
      RSAPrivateCrtKey rsaKey = (RSAPrivateCrtKey) KeeperEncryption.rsaKeyFactory.generatePrivate(EncryptionUtil.convertToRsaPrivateKey(
          new GCMEncrypter(teamKey).decrypt(Base64.getUrlDecoder().decode(team.getEncryptedTeamPrivateKeyRsa().toByteArray()))));
      assertEquals(rsaKey.getModulus(), RSAEncryptionUtil.convertToPublicKey(
          Base64.getUrlDecoder().decode(team.getTeamPublicKeyRsa().toByteArray())).getModulus());
      assertEccPair(teamKey, team);
    }

    // The same builder is reused, so both teams are sent again with only the ECC-only flag and a
    // new SAML response changed. Only the first reply is checked.
    request.setIsEccOnly(true).setAuthMessage(idp.response(ID, EMAIL));
    Automator.ApproveOneTeamResponse eccOnly = AutomatorTestServer.call("/api/rest/approve_teams", ID, request.build())
        .getApproveTeams().getApproveTeamResponse(0);
    assertTrue(eccOnly.getApproved());
    // In ECC-only mode neither half of the RSA pair is returned, but the team key and ECC pair
    // must still be present and consistent.
    assertTrue(eccOnly.getTeamPublicKeyRsa().isEmpty() && eccOnly.getEncryptedTeamPrivateKeyRsa().isEmpty());
    assertEccPair(new GCMEncrypter(treeKey).decrypt(Base64.getUrlDecoder().decode(eccOnly.getEncryptedTeamKeyGcm().toByteArray())), eccOnly);
  }

  @Test
  public void teamKeysAreSentToTheUser() throws Exception {
    // Here the caller supplies the team key; team() sends it encrypted under the tree key, and the
    // reply must carry that same key re-encrypted to the user.
    byte[] teamKey = AutomatorTestServer.newTransmissionKey();
    KeyBytesPair userRsaKey = RSAEncryptionUtil.generateKeyPair();
    KeyPair userEccKey = ECEncryptionUtilFIPS.generateEcKeyPair();
    Automator.ApproveTeamsForUserRequest.Builder request = Automator.ApproveTeamsForUserRequest.newBuilder()
        .setEmail(EMAIL).setAuthMessage(idp.response(ID, EMAIL))
        .setUserPublicKey(ByteString.copyFrom(userRsaKey.publicKey))
        .setUserPublicKeyEcc(ByteString.copyFrom(ECEncryptionUtilFIPS.getEcPublicKeyBytesWithoutDER((ECPublicKey) userEccKey.getPublic())))
        .addTeamDescription(team("t1", teamKey));
    Automator.ApproveOneTeamForUserResponse reply = AutomatorTestServer.call("/api/rest/approve_teams_for_user", ID,
        request.build()).getApproveTeamsForUser().getApproveTeamResponse(0);
    assertTrue(reply.getApproved());
    assertEquals(ByteString.copyFromUtf8("t1"), reply.getTeamUid());
    // Both the RSA copy and the ECC copy of the team key must decrypt to the exact bytes that were
    // sent.
    assertEquals(Enterprise.EncryptedKeyType.KT_ENCRYPTED_BY_PUBLIC_KEY, reply.getUserEncryptedTeamKeyType());
    assertArrayEquals(teamKey, RSAEncryptionUtil.decryptWithPrivateKey(userRsaKey.privateKey, reply.getUserEncryptedTeamKey().toByteArray()));
    assertArrayEquals(teamKey, ECEncryptionUtilFIPS.decryptWithPrivateKey(reply.getUserEncryptedTeamKeyByEcc().toByteArray(), userEccKey.getPrivate()));

    request.setIsEccOnly(true).setAuthMessage(idp.response(ID, EMAIL));
    Automator.ApproveOneTeamForUserResponse eccOnly = AutomatorTestServer.call("/api/rest/approve_teams_for_user", ID,
        request.build()).getApproveTeamsForUser().getApproveTeamResponse(0);
    assertTrue(eccOnly.getApproved());
    // With ECC-only set, the RSA-encrypted copy is left empty while the ECC copy still opens to
    // the original key.
    assertTrue(eccOnly.getUserEncryptedTeamKey().isEmpty());
    assertArrayEquals(teamKey, ECEncryptionUtilFIPS.decryptWithPrivateKey(eccOnly.getUserEncryptedTeamKeyByEcc().toByteArray(), userEccKey.getPrivate()));
  }

  /** The team key, if given, encrypted with the tree key as the caller sends it. */
  private static Automator.TeamDescription team(String uid, byte[] teamKey) {
    // The uid goes in as its UTF-8 bytes and the name is derived from it, e.g. "t1" gives "Team
    // t1".
    Automator.TeamDescription.Builder team = Automator.TeamDescription.newBuilder()
        .setTeamUid(ByteString.copyFromUtf8(uid)).setTeamName("Team " + uid);
    // With a null key the encrypted-key field stays unset, which is how a request asks the
    // automator to create the key.
    if (teamKey != null) {
      team.setEncryptedTeamKey(ByteString.copyFrom(Base64.getUrlEncoder().encode(new GCMEncrypter(treeKey).encrypt(teamKey))));
    }
    return team.build();
  }

  /**
   * Unlike the RSA private key, the ECC private key is decrypted with the team key without a
   * Base64 step. BigInteger(1, bytes) reads it as a positive unsigned scalar. The returned public
   * key must equal the uncompressed encoding of that scalar times the generator.
   */
  private static void assertEccPair(byte[] teamKey, Automator.ApproveOneTeamResponse team) {
    BigInteger privateKey = new BigInteger(1, new GCMEncrypter(teamKey).decrypt(team.getEncryptedTeamPrivateKeyEcc().toByteArray()));
    // the public key is the private scalar times the curve's generator
    assertArrayEquals(team.getTeamPublicKeyEcc().toByteArray(),
        ECEncryptionUtilFIPS.curve.getG().multiply(privateKey).normalize().getEncoded(false));
  }
}
