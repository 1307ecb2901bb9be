# Stage 12: campaign 2, level 5.
# Format: see unnamed.MapLoader.
size 11 18
theme 16
gold 320
keep 3 7
midrow 9
row ###########
row ###########
row ###########
row ###########
row ###########
row ###########
row ###########
row ...........
row ...........
row ...........
row ...........
row ...........
row ...........
row ...........
row ...........
row ...........
row ...........
row ...........
path 10 18 0 -2 -8 0 0 -4 6 0 0 -5
prop 4 17 50
prop 10 12 53
prop 0 9 52
prop 4 9 58
prop 4 13 54
prop 10 8 55
wave 0 4 30
wave 1 4 24
wave 3 4 36
wave 4 2 24
wave 0 6 30
wave 0 6 30
wave 1 7 24
wave 3 6 36
wave 4 4 24
wave 8 1 60
wave 8 1 60
