/* The node families that failover tells apart; NodeRanker.score uses the ordinal. */
package app.proxy;

public enum FailoverKind {
    AAXAX_O, AAXAX_O2, AAXAX_Q, AAXAX_P, AAXAX_F, CDN_DIRECT, AAXAX_H, CF_EDGE, REALITY, XHTTP_REALITY, OTHER
}
