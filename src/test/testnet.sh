#!/bin/bash
# Builds the tests' network of namespaces anew (needs root and iproute2):
# client 10.77.1.1 - 10.77.1.2 router 1 10.77.2.1 - 10.77.2.2 router 2 10.77.3.1 - 10.77.3.2 target.
# Router 2 does not answer echo requests; the client has no route but to 10.77.0.0/16.
set -eu
ns=(netscan-client netscan-r1 netscan-r2 netscan-target)
for n in "${ns[@]}"; do
    ip netns del "$n" 2>/dev/null || true
    ip netns add "$n"
    ip -n "$n" link set lo up
done
for k in 1 2 3; do
    a=${ns[k-1]} b=${ns[k]}
    ip link add v$k-a netns "$a" type veth peer name v$k-b netns "$b"
    ip -n "$a" addr add 10.77.$k.1/24 dev v$k-a
    ip -n "$b" addr add 10.77.$k.2/24 dev v$k-b
    ip -n "$a" link set v$k-a up
    ip -n "$b" link set v$k-b up
done
ip netns exec netscan-r1 sysctl -qw net.ipv4.ip_forward=1
ip netns exec netscan-r2 sysctl -qw net.ipv4.ip_forward=1 net.ipv4.icmp_echo_ignore_all=1
ip -n netscan-client route add 10.77.0.0/16 via 10.77.1.2
ip -n netscan-r1 route add 10.77.3.0/24 via 10.77.2.2
ip -n netscan-r2 route add 10.77.1.0/24 via 10.77.2.1
ip -n netscan-target route add 10.77.0.0/16 via 10.77.3.1
